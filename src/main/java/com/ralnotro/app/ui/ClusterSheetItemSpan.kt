/*
 * Turns a per-item span function into one taking a scope and an index, looking the item up in
 * items.
 */
package com.ralnotro.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.ralnotro.app.io.MemoryItem

class ClusterSheetItemSpan(
    private val span: LazyGridItemSpanScope.(item: MemoryItem) -> GridItemSpan,
    private val items: List<MemoryItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must be valid for items, otherwise the list lookup throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span.invoke(scope, items[index])
}
