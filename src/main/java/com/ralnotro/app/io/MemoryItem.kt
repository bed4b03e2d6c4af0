package com.ralnotro.app.io

import android.net.Uri

/** Something RalnoTro already saved — an image or a video. */
data class MemoryItem(
    val uri: Uri,
    val dateMillis: Long,
    val isVideo: Boolean,
    var lat: Double? = null,
    var lng: Double? = null
)
