/*
 * Shows the three folder layouts as labelled choices, marks the current one, and saves a pick
 * through the view model.
 */
package com.ralnotro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ralnotro.app.core.FolderLayout
import com.ralnotro.app.io.RescueOptions

class FolderLayoutSegment(private val options: RescueOptions, private val vm: RescueViewModel) {
    @Composable
    operator fun invoke() {
        val layouts = listOf(
            FolderLayout.FLAT to "One",
            FolderLayout.YEAR to "Year",
            FolderLayout.YEAR_MONTH to "Year + mo")
        Seg<FolderLayout>(
            layouts,
            options.folderLayout,
            remember(vm, options) { { layout: FolderLayout -> vm.setOptions(options.copy(folderLayout = layout)) } })
    }
}
