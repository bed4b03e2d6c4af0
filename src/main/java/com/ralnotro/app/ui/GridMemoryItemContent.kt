package com.ralnotro.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.ralnotro.app.io.MemoryItem

// Opens the item at its position within the full list: section start offset plus index in the section.
private class GridMemoryItemContent(
    private val list: List<MemoryItem>,
    private val onOpen: (List<MemoryItem>, Int) -> Unit,
    private val all: List<MemoryItem>,
    private val start: List<Int>,
    private val si: Int,
) {
    @Composable operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val m = list[index]
        // start[si] is this section's first index in all; start 12 and index 3 open all at 15.
        Thumb(m) { onOpen(all, start[si] + index) }
    }
}
