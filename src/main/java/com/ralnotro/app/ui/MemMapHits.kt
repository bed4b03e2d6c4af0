package com.ralnotro.app.ui

import android.content.Context
import androidx.compose.ui.graphics.asAndroidBitmap
import com.ralnotro.app.io.MemoryItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Decodes each item's base bitmap in parallel into [memBitmapCache] and
 * returns the batch once every decode has finished. A failing decode fails
 * the whole call.
 */
internal suspend fun memMapHits(
    batch: List<MemoryItem>,
    ctx: Context,
): List<MemoryItem> {
    // coroutineScope returns only after every async child finishes, and one failing decode cancels
    // its siblings before the exception is rethrown.
    return coroutineScope {
        batch.map { m ->
            async {
                when (m.type) {
                    MemoryType.PHOTO ->
                        loadThumb(ctx, m, 768)?.imageBitmap?.asAndroidBitmap()

                    MemoryType.VIDEO -> {
                        // The video bitmap cached here comes from recentVideoFrames by stableKey,
                        // so nothing is cached when no frame is recorded for the item.
                        decodeFailsafeBitmap(ctx, m, 448)
                        recentVideoFrames[m.stableKey]?.let { videoCacheGet(it) }
                    }

                    else -> null
                }?.let { b -> memBitmapCache[stableKey(m)] = b }
                // Each item comes back unchanged, and awaitAll keeps the batch order.
                m
            }
        }.awaitAll()
    }
}
