package com.ralnotro.app.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.ralnotro.app.io.MemoryItem
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Paint the pin / count-pin bitmap for a group of memories and assign it to
 * the `Marker`, then redraw the map.
 */
internal fun applyMarkerIcon(
    marker: Marker,
    map: MapView,
    base: Bitmap,
    groupItems: List<MemoryItem>,
    mark: MemoryItem,
) {
    // The group size and video flag of the marked item decide which pin variant is painted.
    val pin =
        pinBitmap(
            map.context,
            base,
            groupItems.size,
            mark.isVideo(),
        )
    // Passing resources lets the drawable use the display density.
    marker.icon = BitmapDrawable(map.context.resources, pin)
    map.invalidate()
}
