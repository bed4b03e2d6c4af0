package com.ralnotro.app.io

import android.content.ContentUris
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface

/** Reads the photos/videos RalnoTro already saved, and their locations. */
object MemoriesRepository {

    private const val ALBUM = "RalnoTro"

    /** Everything in the app's album — images and videos — newest first. */
    fun load(context: Context): List<MemoryItem> {
        val out = mutableListOf<MemoryItem>()
        out += query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, isVideo = false)
        out += query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, isVideo = true)
        // Images and videos come from two collections and are merged here; items with no usable
        // date (0) sort last.
        out.sortByDescending { it.dateMillis }
        return out
    }

    private fun query(context: Context, collection: Uri, isVideo: Boolean): List<MemoryItem> {
        val result = mutableListOf<MemoryItem>()
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_MODIFIED
        )
        val selection: String
        val selectionArgs: Array<String>
        if (Build.VERSION.SDK_INT >= 29) {
            // On API 29+ RELATIVE_PATH is relative, so any path containing the album name matches;
            // older versions match the album as a directory inside the absolute DATA path.
            selection = "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?"; selectionArgs = arrayOf("%$ALBUM%")
        } else {
            @Suppress("DEPRECATION")
            selection = "${MediaStore.MediaColumns.DATA} LIKE ?"; selectionArgs = arrayOf("%/$ALBUM/%")
        }
        // A failed query, such as one refused for permission, returns whatever rows were already
        // read, possibly none, instead of throwing.
        runCatching {
            context.contentResolver.query(collection, projection, selection, selectionArgs, null)?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val takenCol = c.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
                val modCol = c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
                while (c.moveToNext()) {
                    val id = c.getLong(idCol)
                    var millis = if (takenCol >= 0) c.getLong(takenCol) else 0L
                    // DATE_TAKEN is in milliseconds but DATE_MODIFIED is in seconds, hence the
                    // ×1000 fallback when the taken time is missing or zero.
                    if (millis <= 0L && modCol >= 0) millis = c.getLong(modCol) * 1000L
                    result += MemoryItem(ContentUris.withAppendedId(collection, id), millis, isVideo)
                }
            }
        }
        return result
    }

    /**
     * Reads the item's location from its metadata, caches it on the item, and
     * returns whether one was found. Works for photos (EXIF) and videos.
     */
    fun readLocation(context: Context, item: MemoryItem): Boolean = runCatching {
        if (item.isVideo) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, item.uri)
                val iso = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)
                val p = parseIso6709(iso)
                if (p != null) { item.lat = p.first; item.lng = p.second; true } else false
            } finally {
                // Freed in finally, so a setDataSource failure still releases the retriever.
                retriever.release()
            }
        } else {
            // Opening the original needs the media-location permission; without it the open throws
            // and this returns false.
            // real GPS, not the redacted copy; before Android 10 there is no redaction and no such call
            val uri = if (Build.VERSION.SDK_INT >= 29) MediaStore.setRequireOriginal(item.uri) else item.uri
            val input = context.contentResolver.openInputStream(uri) ?: return@runCatching false
            input.use {
                val out = ExifInterface(it).latLong
                if (out != null) { item.lat = out[0]; item.lng = out[1]; true } else false
            }
        }
    }.getOrDefault(false)

    /** Parses an ISO 6709 string like "+53.3500-6.2500/" into (lat, lng). */
    private fun parseIso6709(s: String?): Pair<Double, Double>? {
        if (s.isNullOrBlank()) return null
        // Only the first two signed numbers count; altitude and the trailing "/" are ignored.
        // "+53.3500-6.2500/" gives (53.35, -6.25).
        val m = Regex("""([+-]\d+(?:\.\d+)?)([+-]\d+(?:\.\d+)?)""").find(s) ?: return null
        val lat = m.groupValues[1].toDoubleOrNull() ?: return null
        val lng = m.groupValues[2].toDoubleOrNull() ?: return null
        return lat to lng
    }
}
