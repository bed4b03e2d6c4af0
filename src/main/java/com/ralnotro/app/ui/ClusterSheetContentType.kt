/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed item list.
 */
package com.ralnotro.app.ui

import com.ralnotro.app.io.MemoryItem

class ClusterSheetContentType(
    private val contentType: (MemoryItem) -> Any?,
    private val items: List<MemoryItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
