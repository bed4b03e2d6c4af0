package com.ralnotro.app.ui

import com.ralnotro.app.io.MemoryItem

/** Maps a list index to the key of the item at that index. */
private class RescueStepItemKey(private val key: (MemoryItem) -> Any, private val items: List<MemoryItem>) : (Int) -> Any? {
    /**
     * An index outside items throws rather than returning a key.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
