package com.ralnotro.app.io

import android.content.ContentUris
import android.content.Context
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

/**
 * Cleanup of what RalnoTro itself saved: its own items in the MediaStore, identified by the
 * app's album paths.
 *
 * findRescued() lists RalnoTro's own items; buildDelete() wraps them in a system delete
 * request on Android 11+, which the user confirms. On older versions the files are deleted directly.
 */
object RescueCleanup {

    private val albums = listOf(
        "DCIM/RalnoTro",
        "Pictures/RalnoTro",
        "Movies/RalnoTro"
    )

    /** Uris of every item RalnoTro previously saved (images + videos). */
    fun findRescued(context: Context): List<Uri> {
        // The RELATIVE_PATH column only exists from Android 10, so older versions have nothing to
        // match and return an empty list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        val cr = context.contentResolver
        val found = ArrayList<Uri>()
        // One LIKE clause per album, joined with OR, so the placeholders line up one-to-one and in
        // order with args.
        val selection = albums.joinToString(" OR ") { "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?" }
        // Each album becomes a prefix pattern such as "DCIM/RalnoTro%", so items in subfolders
        // below it also match.
        val args = albums.map { "$it%" }.toTypedArray()

        for (collection in listOf(
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        )) {
            cr.query(collection, arrayOf(MediaStore.MediaColumns._ID), selection, args, null)?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                while (c.moveToNext()) found += ContentUris.withAppendedId(collection, c.getLong(idCol))
            }
        }
        return found
    }

    /** Build the system-confirmed deletion request. */
    fun buildDelete(context: Context, uris: List<Uri>): IntentSender? {
        if (uris.isEmpty()) return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Nothing is deleted here. The caller must launch this sender, and items go only after
            // the user confirms.
            MediaStore.createDeleteRequest(context.contentResolver, uris).intentSender
        } else {
            // A failed delete is swallowed so the remaining items are still tried. Null tells the
            // caller there is nothing to launch.
            uris.forEach { runCatching { context.contentResolver.delete(it, null, null) } }
            null
        }
    }
}
