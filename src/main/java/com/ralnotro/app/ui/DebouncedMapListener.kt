/*
 * Routes every map scroll or zoom through one shared pending Runnable, so only the last event of a
 * burst reaches memMapRebuild, which runs on the handler's thread with the stored scope, lists,
 * callback and map.
 */
package com.ralnotro.app.ui

import android.os.Handler
import androidx.compose.runtime.MutableState
import com.ralnotro.app.io.MemoryItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.views.MapView

/**
 * Debounced scroll/zoom listener: a burst of `onScroll`/`onZoom` callbacks
 * collapses into one rebuild 120 ms after the last one, cancelling any
 * rebuild still pending.
 */
internal class DebouncedMapListener(
    private val pending: Ref.ObjectRef<Runnable?>,
    private val handler: Handler,
    private val map: MapView,
    private val scope: CoroutineScope,
    private val located: MutableState<List<MemoryItem>>,
    private val onOpen: (MemoryItem) -> Unit,
    private val soft: MutableState<List<MemoryItem>>,
) : MapListener {
    private fun memMapDebouncedRebuild() {
        // Cancelling the previous Runnable restarts the delay; without this, every event in a
        // burst would trigger its own rebuild.
        pending.element?.let { handler.removeCallbacks(it) }
        val r =
            Runnable {
                memMapRebuild(scope, located, onOpen, soft, map)
            }
        // Kept in the shared ref so the next event can cancel it; removing a Runnable that has
        // already run has no effect.
        pending.element = r
        handler.postDelayed(r, 120)
    }

    override fun onScroll(event: ScrollEvent?): Boolean {
        memMapDebouncedRebuild()
        return true
    }

    override fun onZoom(event: ZoomEvent?): Boolean {
        memMapDebouncedRebuild()
        return true
    }
}
