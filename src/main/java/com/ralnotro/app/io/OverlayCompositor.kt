package com.ralnotro.app.io

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

/** Paints an overlay onto a photo's pixels with one drawBitmap. */
object OverlayCompositor {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /** Returns a mutable copy of [base] with [overlay] stretched over its full size. */
    fun composite(base: Bitmap, overlay: Bitmap): Bitmap {
        // Canvas needs a mutable bitmap, so drawing goes onto a copy and [base] stays untouched.
        val out = base.copy(Bitmap.Config.ARGB_8888, /* mutable= */ true)
        // A null source rect uses the whole overlay, scaled to the base size; the filter flag
        // smooths that scaling.
        Canvas(out).drawBitmap(overlay, null, Rect(0, 0, base.width, base.height), paint)
        return out
    }
}
