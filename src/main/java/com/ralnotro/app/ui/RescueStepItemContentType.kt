package com.ralnotro.app.ui

import com.ralnotro.app.io.MemoryItem

/** Maps a list index to the content type of the item at that index. */
private class RescueStepItemContentType(private val contentType: (MemoryItem) -> Any?, private val items: List<MemoryItem>) : (Int) -> Any? {
    /**
     * Unlike the key, the content type here may be null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
