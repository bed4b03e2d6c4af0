/*
 * Shows the two filename styles as labelled choices, marks the current one, and saves a pick
 * through the view model.
 */
package com.ralnotro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ralnotro.app.core.FilenameStyle
import com.ralnotro.app.io.RescueOptions

class FilenameStyleSegment(private val options: RescueOptions, private val vm: RescueViewModel) {
    @Composable
    operator fun invoke() {
        val styles = listOf(
            FilenameStyle.DATE to "By date",
            FilenameStyle.ORIGINAL to "Snapchat's")
        Seg<FilenameStyle>(
            styles,
            options.filenameStyle,
            remember(vm, options) { { style: FilenameStyle -> vm.setOptions(options.copy(filenameStyle = style)) } })
    }
}
