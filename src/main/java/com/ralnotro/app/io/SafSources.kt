/*
 * Recursively walks every subdirectory of a SAF tree and sorts files by name into zip archives,
 * the memories JSON and loose media whose names match snapMediaRe. An unopenable tree yields an
 * empty Found, and folders themselves are never collected.
 */
package com.ralnotro.app.io

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

/**
 * Walks a SAF tree to find input zips, memories_history.json and loose media
 * to rescue directly.
 */
object SafSources {

    data class Found(
        val zips: List<DocumentFile>,
        val memoriesJson: DocumentFile?,
        val looseMedia: List<DocumentFile>
    )

    /** Loose media names: a yyyy-MM-dd_ prefix and an image or video extension. */
    private val snapMediaRe =
        Regex("""^\d{4}-\d{2}-\d{2}_.*\.(jpg|jpeg|png|mp4|mov|webp)$""", RegexOption.IGNORE_CASE)

    fun scan(context: Context, treeUri: Uri): Found {
        val root = DocumentFile.fromTreeUri(context, treeUri)
            ?: return Found(emptyList(), null, emptyList())
        val zips = ArrayList<DocumentFile>()
        var json: DocumentFile? = null
        val loose = ArrayList<DocumentFile>()

        fun walk(dir: DocumentFile) {
            for (child in dir.listFiles()) {
                if (child.isDirectory) {
                    walk(child)
                    continue
                }
                // Files without a display name are skipped.
                val name = child.name ?: continue
                val lower = name.lowercase()
                // First match wins, so a .zip is never also counted as media; if several
                // memories_history.json files exist, the last one visited is kept.
                when {
                    lower.endsWith(".zip") -> zips.add(child)
                    lower == "memories_history.json" -> json = child
                    // Matches on the original name, case-insensitively, e.g. "2021-07-04_abc.MP4"
                    // is kept but "IMG_2021.jpg" is not.
                    snapMediaRe.matches(name) -> loose.add(child)
                }
            }
        }
        walk(root)
        return Found(zips, json, loose)
    }
}
