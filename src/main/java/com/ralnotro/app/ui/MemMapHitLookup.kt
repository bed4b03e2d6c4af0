package com.ralnotro.app.ui

import android.content.Context
import com.ralnotro.app.io.MemoriesRepository
import com.ralnotro.app.io.MemoryItem
import kotlinx.coroutines.CoroutineScope

// Returns the item if its location could be read, otherwise null.
private class MemMapHitLookup(
    private val context: Context,
    private val m: MemoryItem,
) {
    /**
     * Null marks a failed read, so mapNotNull over these keeps only located items.
     */
    suspend operator fun invoke(scope: CoroutineScope): MemoryItem? =
        if (MemoriesRepository.readLocation(context, m)) m else null
}
