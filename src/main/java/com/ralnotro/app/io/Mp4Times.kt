package com.ralnotro.app.io

import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.time.LocalDateTime
import kotlin.jvm.internal.Ref

/**
 * Reads and rewrites the creation/modification times stored in an MP4's
 * mvhd, mdhd and tkhd box headers. These times count seconds from the
 * MP4 epoch, 1904-01-01 00:00 UTC.
 */
object Mp4Times {

    private val EPOCH_1904: LocalDateTime = LocalDateTime.of(1904, 1, 1, 0, 0)

    /**
     * Overwrites the modification/creation time of mvhd, mdhd, and tkhd, in
     * place, to [millis] (UTC). Returns true if at least one header was
     * successfully updated.
     */
    fun writeCreation(file: File, millis: Long): Boolean {
        // Seconds from 1904-01-01 to 1970-01-01: (66×365 + 17 leap days) × 86400 = 2082844800.
        val mp4StartEpochSeconds = 2082844800L
        try {
            // converting it into seconds from the 1904 epoch instead of the unix one.
            val t = (millis / 1000) + mp4StartEpochSeconds
            
            // Shared across the recursive walk so every patched box is counted.
            val patched = Ref.IntRef()

            RandomAccessFile(file, "rw").use { f ->
                walk(f, t, patched, 0, f.length())
            }

            return patched.element > 0
        } catch (e: Exception) {
            Log.w("RalnoTro", "mp4 date write failed for ${file.name}", e)
            return false
        }
    }

    /**
     * Reads an mvhd/mdhd/tkhd box header at [pos], then overwrites its
     * creation + modification timestamps with [t]
     */
    private fun patchCreation(f: RandomAccessFile, t: Long, ref: Ref.IntRef, pos: Long) {
        // [pos] is just past the box header, where version and flags begin; creation then
        // modification times follow.
        f.seek(pos)

        // First 4 bytes: 1 byte version, then 3 bytes of flags. Version 1
        // stores the times in 64 bits, version 0 in 32 bits.
        val version = f.readInt() ushr 24
        f.seek(pos + 4)

        if (version == 1) {
            // this one holds the timestamp in 64 bits.
            f.writeLong(t); f.writeLong(t)
        } else {
            // this one in 32 bits.
            f.writeInt(t.toInt()); f.writeInt(t.toInt())
        }
        ref.element += 1
    }

    /**
     * Recursively walks the boxes between the absolute file offsets [start]
     * and [end], patching mvhd/mdhd/tkhd boxes as it goes. Every box, top-level
     * or nested, starts with a 4-byte size and a 4-byte type.
     */
    private fun walk(f: RandomAccessFile, t: Long, ref: Ref.IntRef, start: Long, end: Long) {
        var pos = start
        while (pos + 8 <= end) {
            f.seek(pos)
            // Box sizes are unsigned 32-bit; the mask stops large sizes turning negative.
            var size = f.readInt().toLong() and 0xFFFFFFFFL
            val type = ByteArray(4).also(f::readFully).toString(Charsets.US_ASCII)
            var header = 8L
            // Size 1 means a 64-bit size follows the type; size 0 means the box runs to the end of
            // the enclosing range.
            if (size == 1L) { size = f.readLong(); header = 16L }
            else if (size == 0L) size = end - pos
            // A size below the header length is malformed, and skipping it would loop forever on
            // size 0.
            if (size < header) return

            // patch header boxes, recurse into container boxes
            visitBox(f, t, pos, size, ref, header, type)

            pos += size
        }
    }

    private fun visitBox(f: RandomAccessFile, t: Long, pos: Long, size: Long, ref: Ref.IntRef, header: Long, type: String) {
        when (type) {
            "mvhd", "tkhd", "mdhd" -> patchCreation(f, t, ref, pos + header)
            "moov", "trak", "mdia" -> {
                // Children lie between the end of this box's header and the end of the box.
                walk(f, t, ref, pos + header, pos + size) // recurse into children
            }
        }
    }

    /**
     * The file's embedded mvhd creation time, in UTC, or null if it can't be
     * read/parsed or lies outside 2010 to next year.
     */
    fun creationUtc(file: File): LocalDateTime? {
        return try {
            // Any I/O or parse error yields null rather than an exception.
            RandomAccessFile(file, "r").use(::find)
        } catch (_: Exception) {
            null
        }
    }

    private fun find(f: RandomAccessFile): LocalDateTime? {
        val end = f.length()
        var pos = 0L
        while (pos + 8 <= end) {
            f.seek(pos)
            var size = f.readInt().toLong() and 0xFFFFFFFFL
            val type = ByteArray(4).also(f::readFully).toString(Charsets.US_ASCII)
            var header = 8L
            if (size == 1L) { size = f.readLong(); header = 16L }
            else if (size == 0L) size = end - pos
            if (size < header) return null

            if (type == "moov") {
                val moovEnd = pos + size
                var inner = pos + header
                while (inner + 8 <= moovEnd) {
                    f.seek(inner)
                    val isize = f.readInt().toLong() and 0xFFFFFFFFL
                    val itype = ByteArray(4).also(f::readFully).toString(Charsets.US_ASCII)
                    // Also keeps a zero size from looping forever.
                    if (isize < 8) return null
                    if (itype == "mvhd") {
                        val version = f.readInt() ushr 24
                        val creation = if (version == 1) f.readLong() else (f.readInt().toLong() and 0xFFFFFFFFL)
                        val dt = EPOCH_1904.plusSeconds(creation)
                        val now = LocalDateTime.now()
                        // reject implausible values (e.g. 0 = the 1904 epoch itself)
                        val maxYear = now.year + 1
                        // A creation of 0 maps to 1904 and is rejected, as are garbage values.
                        return if (dt.year in 2010..maxYear) dt else null
                    }
                    inner += isize
                }
                return null
            }
            pos += size
        }
        return null
    }
}
