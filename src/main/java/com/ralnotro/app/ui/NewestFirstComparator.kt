/*
 * Swapping b and a in compareValues gives descending dateMillis order, and equal dates compare as
 * 0.
 */
package com.ralnotro.app.ui

import com.ralnotro.app.io.MemoryItem

/** Orders memories most recent first. */
internal class NewestFirstComparator : Comparator<MemoryItem> {
    override fun compare(a: MemoryItem, b: MemoryItem): Int =
        compareValues(b.dateMillis, a.dateMillis)
}
