/*
 * Maps a grid index to whatever key the key function returns for that item.
 */
package com.ralnotro.app.ui

import com.ralnotro.app.io.MemoryItem

class ClusterSheetItemKey(
    private val key: (MemoryItem) -> Any,
    private val items: List<MemoryItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
