/*
 * Unpacks several zip archives, opened through the content resolver, into one destination folder,
 * streaming each file entry straight to disk and reporting its name; later archives overwrite
 * same-named files from earlier ones.
 */
package com.ralnotro.app.io

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

object ZipExtractor {

    /** Extract [zipUris] into [destDir] (which keeps the zips' folder structure). Returns destDir.
     *  Skips entries that would escape destDir (Zip Slip protection). */
    @Throws(FileNotFoundException::class)
    fun extract(context: Context, zipUris: List<Uri>, destDir: File, onEntry: (String) -> Unit = {}): File {
        destDir.mkdirs()
        val root = destDir.canonicalFile
        for (uri in zipUris) {
            // A null stream skips just that archive, and the later archives still extract.
            val input = context.contentResolver.openInputStream(uri) ?: continue
            ZipInputStream(input.buffered()).use { zin ->
                var entry = zin.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        val out = File(destDir, entry.name)
                        val canonical = out.canonicalPath
                        // The trailing separator also rejects siblings such as /d2 for root /d; an
                        // entry like ../x resolves outside and is dropped with no callback.
                        if (canonical.startsWith(root.path + File.separator)) {
                            out.parentFile?.mkdirs()
                            FileOutputStream(out).use { fos -> zin.copyTo(fos) }
                            onEntry(entry.name)
                        }
                    }
                    zin.closeEntry()
                    entry = zin.nextEntry
                }
            }
        }
        return destDir
    }
}
