package com.ralnotro.app.core

/**
 * One media file found in the extracted export.
 *
 * [id] is the file's absolute path, [dateStr] its ISO day ("unknown" when the name carries none),
 * [uuid] the Snapchat id taken from the file name, [overlayId] the path of its caption overlay PNG,
 * and [isChat] marks chat media, which is never matched to a memory.
 * Android-free: pure data, safe to use in core-unit tests.
 */
data class LocalMedia(
    val id: String,
    val name: String,
    val dateStr: String,
    val uuid: String,
    val mediaType: MediaType,
    val overlayId: String? = null,
    val isChat: Boolean = false,
)
