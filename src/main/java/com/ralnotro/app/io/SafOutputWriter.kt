/*
 * Copies a finished local file into a user-picked SAF tree, creating the nested subdirectory path
 * on demand, and optionally writes XMP text beside it as "displayName.xmp". It returns false when
 * the tree, directory, document or output stream cannot be obtained, while read or write errors
 * during the copy propagate as IOException.
 */
package com.ralnotro.app.io

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import java.io.File
import java.io.FileInputStream
import java.io.IOException

/** Writes finished media + sidecars into a SAF tree the user picked. */
object SafOutputWriter {

    @Throws(IOException::class)
    fun write(
        context: Context,
        treeUri: Uri,
        subDir: String,
        displayName: String,
        mimeType: String,
        file: File,
        xmp: String?
    ): Boolean {
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return false
        val dir = ensureDir(root, subDir) ?: return false
        // A new document is created on each call, with no check for one of the same name.
        val doc = dir.createFile(mimeType, displayName) ?: return false
        context.contentResolver.openOutputStream(doc.uri)?.use { out ->
            FileInputStream(file).use { it.copyTo(out) }
        } ?: return false
        // Sidecar problems are ignored: a null document or stream just skips it and the method
        // still returns true.
        if (xmp != null) {
            val side = dir.createFile("application/octet-stream", "$displayName.xmp")
            side?.let { sd ->
                context.contentResolver.openOutputStream(sd.uri)?.use {
                    it.write(xmp.toByteArray(Charsets.UTF_8))
                }
            }
        }
        return true
    }

    private fun ensureDir(root: DocumentFile, subDir: String): DocumentFile? {
        if (subDir.isBlank()) return root
        var cur = root
        // Walks one segment at a time, e.g. "2023/05" reuses or creates "2023" then "05"; empty
        // segments from "a//b" or a trailing slash are skipped, and a non-directory with the same
        // name falls through to createDirectory.
        for (part in subDir.split('/')) {
            if (part.isBlank()) continue
            cur = cur.findFile(part)?.takeIf { it.isDirectory }
                ?: cur.createDirectory(part)
                ?: return null
        }
        return cur
    }
}
