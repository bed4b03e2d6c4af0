package com.ralnotro.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import com.ralnotro.app.io.MemoryItem
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.views.MapView

// Hands the map view, together with the captured screen state, to the map update logic.
class MemoriesMapViewCallback(
    private val items: MutableState<List<MemoryItem>>,
    private val boxScope: BoxScope,
    private val placed: MutableState<List<MemoryItem>>,
    private val scope: CoroutineScope,
    private val selected: (List<MemoryItem>?) -> Unit,
    private val mapView: MutableState<MapView?>,
) : (MapView) -> Unit {
    /**
     * Each call reruns the full map update with the given view and the captured states; nothing is
     * computed or cached here.
     */
    override fun invoke(map: MapView) {
        updateMemMap(items, boxScope, placed, scope, selected, mapView, map)
    }
}
