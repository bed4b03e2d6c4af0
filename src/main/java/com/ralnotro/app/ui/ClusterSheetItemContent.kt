/*
 * Renders the grid cell at an index as a thumbnail; clicking it hands that same item to onOpen.
 */
package com.ralnotro.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.ralnotro.app.io.MemoryItem

class ClusterSheetItemContent(
    private val items: List<MemoryItem>,
    private val onOpen: (MemoryItem) -> Unit,
) {
    @Composable operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val m = items[index]
        Thumb(m) { onOpen(m) }
    }
}
