/*
 * Both public entry points delegate to one private insert, which picks the image or video
 * collection, creates a row, streams the source into it and then publishes it. On Android 10 and
 * later the row is created pending and given a relative path, so the order is insert, write, then
 * clear the pending flag. A null return means the resolver gave back no row.
 */
package com.ralnotro.app.io

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.InputStream

/**
 * Saves finished files into the public gallery through the MediaStore API,
 * under DCIM/RalnoTro, or Movies/RalnoTro / Pictures/RalnoTro if the
 * DCIM insert is rejected.
 */
object MediaStoreWriter {

    fun insertImage(
        context: Context,
        displayName: String,
        mimeType: String,
        dateTakenMillis: Long,
        subDir: String,
        source: InputStream
    ): Uri? = insert(context, false, displayName, mimeType, dateTakenMillis, subDir, source)

    fun insertVideo(
        context: Context,
        displayName: String,
        mimeType: String,
        dateTakenMillis: Long,
        subDir: String,
        source: InputStream
    ): Uri? = insert(context, true, displayName, mimeType, dateTakenMillis, subDir, source)

    private fun insert(
        context: Context,
        isVideo: Boolean,
        displayName: String,
        mimeType: String,
        dateTakenMillis: Long,
        subDir: String,
        source: InputStream
    ): Uri? {
        val resolver = context.contentResolver
        // Android 10 and later address the primary external volume explicitly; older versions use
        // the legacy external content constants.
        val collection: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (isVideo) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        // A fresh set of values is built for each attempt, so the fallback retry changes only the
        // root directory.
        fun values(rootDir: String): ContentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.DATE_TAKEN, dateTakenMillis)
            // Relative path and pending flag exist only from Android 10, so older versions get
            // just name, type and date.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Gives "DCIM/RalnoTro" for a blank subDir, or "DCIM/RalnoTro/2021" for subDir
                // "2021".
                val path = if (subDir.isBlank()) "$rootDir/$ALBUM" else "$rootDir/$ALBUM/$subDir"
                put(MediaStore.MediaColumns.RELATIVE_PATH, path)
                // Pending keeps the item hidden from other apps until the update below sets it
                // back to 0.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }

        var uri: Uri? = null
        // Try DCIM first; fall back to Movies/Pictures if the insert is rejected.
        try {
            uri = resolver.insert(collection, values("DCIM"))
        } catch (e: IllegalArgumentException) {
            // Only an IllegalArgumentException triggers the retry; a null result from the first
            // insert is returned without one.
            uri = resolver.insert(collection, values(if (isVideo) "Movies" else "Pictures"))
        }
        val target = uri ?: return null

        // Only the output stream is closed here; the caller keeps ownership of source.
        resolver.openOutputStream(target)?.use { out -> source.copyTo(out) }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            resolver.update(target, done, null, null)
        }
        // Set the date taken again; failures are ignored.
        runCatching {
            // Any exception from this update is swallowed by runCatching, and the Uri is still
            // returned.
            val ts = ContentValues().apply { put(MediaStore.MediaColumns.DATE_TAKEN, dateTakenMillis) }
            resolver.update(target, ts, null, null)
        }
        return target
    }

    private const val ALBUM = "RalnoTro"
}
