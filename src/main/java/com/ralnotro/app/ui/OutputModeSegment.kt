/*
 * Lets the user choose gallery or folder output, saving a choice by copying options with only
 * outputMode changed.
 */
package com.ralnotro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ralnotro.app.io.OutputMode
import com.ralnotro.app.io.RescueOptions

class OutputModeSegment(private val options: RescueOptions, private val vm: RescueViewModel) {
    @Composable
    operator fun invoke() {
        val modes = listOf(
            OutputMode.GALLERY to "Gallery",
            OutputMode.FOLDER to "A folder")
        Seg<OutputMode>(
            modes,
            options.outputMode,
            remember(vm, options) { { mode: OutputMode -> vm.setOptions(options.copy(outputMode = mode)) } })
    }
}
