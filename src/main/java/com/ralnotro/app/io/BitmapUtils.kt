/*
 * Decodes an image file in two passes: dimensions first, then pixels at a power-of-two sample
 * size.
 */
package com.ralnotro.app.io

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Bitmap helpers. */
object BitmapUtils {
    /** Decode an image file, sub-sampling large photos so we stay within memory. */
    fun decodeSampled(path: String, maxDim: Int = 4096): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // Unreadable or non-image files leave the sizes unset, so null is returned.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
        // For example, a 9000px long edge with maxDim 4096 gives sample 4, which decodes at
        // 2250px.
        while (longEdge / sample > maxDim) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeFile(path, opts)
    }
}
