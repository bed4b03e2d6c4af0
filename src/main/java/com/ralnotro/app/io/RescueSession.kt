package com.ralnotro.app.io

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import com.ralnotro.app.core.LocalMedia
import com.ralnotro.app.core.LocalTimes
import com.ralnotro.app.core.Matcher
import com.ralnotro.app.core.MediaType
import com.ralnotro.app.core.MemoriesParser
import com.ralnotro.app.core.MemoryEntry
import com.ralnotro.app.core.OutputNamer
import com.ralnotro.app.core.TimeZoneResolver
import com.ralnotro.app.video.VideoOverlayTranscoder
import com.ralnotro.app.video.VideoRemuxer
import kotlinx.coroutines.delay
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.HashMap
import java.util.HashSet

/**
 * Glue between the pure core and Android: it extracts the user's export, matches metadata, and runs
 * EXIF + MediaStore output for every file. One instance lives across scan → process so the extracted
 * folder and matched list carry over.
 *
 * Time-zone strategy: one offline timezone resolver is built for the whole export, covering the
 * bounding box of all GPS memories. For every memory with GPS the zone is resolved from its
 * coordinates and the UTC timestamp is converted into that zone's local wall-clock and offset.
 * Memories without GPS use the device zone; memories without a JSON entry use noon of the
 * filename's date.
 */
class RescueSession(private val context: Context) {

    data class Summary(
        val total: Int,
        val photos: Int,
        val videos: Int,
        val withLocation: Int,
        val dateRange: String,
        val captions: Int = 0,
        val chat: Int = 0,          // chat-media items found (included only when the toggle is on)
        val listed: Int = 0,        // memories listed in the export JSON
        // Map-style report data:
        val years: List<Pair<Int, Int>> = emptyList(),   // (year → count)
        val first: LocalDate? = null,
        val last: LocalDate? = null,
        val samples: List<String> = emptyList(),         // up to 12 evenly-spaced media ids
        val hero: Hero? = null,                          // the highest-scoring item to feature
    )

    data class Hero(
        val path: String,
        val overlayPath: String?,
        val isVideo: Boolean,
        val takenLocal: LocalDateTime?,
        val lat: Double?,
        val lng: Double?,
    )

    data class FileError(val name: String, val reason: String)

    data class Progress(
        val done: Int,
        val total: Int,
        val phase: String,
        val lastPath: String? = null,
        val lastDate: LocalDate? = null,
        val lastIsVideo: Boolean = false
    )

    data class Result(
        val photos: Int,
        val videos: Int,
        val failed: Int,          // items that threw while being processed
        val locked: Int,          // items left unprocessed once the free limit was reached
        val alreadyDone: Int,     // already rescued in an earlier run
        val total: Int,
        val errors: List<FileError>,
        val captionsMerged: Int = 0,
        val located: Int = 0,      // rescued items whose entry carries a location
    )

    private var captionsMerged = 0
    private var workDir: File? = null
    private var matched: List<Pair<LocalMedia, MemoryEntry?>> = emptyList()
    private val processed = ProcessedKeys(File(context.filesDir, "processed_keys.txt"))

    /**
     * Returning null for every point makes timingFor fall back to the device zone.
     */
    private var tzResolver: TimeZoneResolver = TimeZoneResolver { _, _ -> null }

    /**
     * Scan the picked folder: unzips any .zip exports into one extraction dir and copies loose
     * files next to them, then parses the JSON and matches. [onPhase] reports human-readable progress
     * so the UI can show "Unzipping… 250 files" on big exports instead of a frozen spinner.
     */
    suspend fun scan(treeUri: Uri, onPhase: (String) -> Unit): Summary {
        onPhase("Reading folder")
        val found = SafSources.scan(context, treeUri)
        // Clears any previous scan's extraction so stale files can't be matched.
        val ws = File(context.cacheDir, "export_extracted").apply { deleteRecursively(); mkdirs() }
        workDir = ws

        // Every zip part is extracted into the same work folder.
        if (found.zips.isNotEmpty()) {
            onPhase("Unzipping your export…")
            var done = 0
            val uris = found.zips.map { it.uri }
            ZipExtractor.extract(context, uris, ws) {
                done++
                if (done % 50 == 0) onPhase("Unzipping your export…  $done files")
            }
        }
        // Loose export files are copied one by one into the same folder; existing ones are skipped.
        if (found.looseMedia.isNotEmpty()) {
            onPhase("Reading your export…")
            var done = 0
            for (d in found.looseMedia) {
                val name = d.name ?: continue
                val target = File(ws, name)
                // A file of the same name already extracted from a zip wins over the loose copy.
                if (target.exists()) continue
                // A failed copy is swallowed and still counted as read. MediaScanner decides what
                // is usable afterwards.
                runCatching {
                    context.contentResolver.openInputStream(d.uri)?.use { ins ->
                        FileOutputStream(target).use { o -> ins.copyTo(o) }
                    }
                    // Preserve the original modification time as a last-resort date fallback.
                    val lm = d.lastModified()
                    // A lastModified of 0 means unknown, so the copy's own time is left alone.
                    if (lm > 0) target.setLastModified(lm)
                }
                done++
                if (done % 50 == 0) onPhase("Reading your export…  $done files")
            }
        }

        onPhase("Reading your memories…")
        val mediaData: MediaScanner.Result = MediaScanner.scan(ws)
        // The JSON found inside the extraction takes precedence over a separately picked memories
        // file.
        var json = mediaData.jsonFile?.readText()
        if (json == null) {
            found.memoriesJson?.let { doc ->
                json = context.contentResolver.openInputStream(doc.uri)?.use { iss ->
                    iss.bufferedReader().readText()
                }
            }
        }
        val entries: List<MemoryEntry> = json?.let { MemoriesParser.parse(it) } ?: emptyList()

        // Entries without any media are still an error. A JSON on its own can't be rescued.
        if (mediaData.media.isEmpty()) {
            error("No Snapchat export found in that folder. Pick the folder that holds your export .zip file(s) or memories_history.json.")
        }
        // Collapse content-identical duplicates before matching, keeping the copy with an overlay.
        val media = dedupe(mediaData.media)
        matched = Matcher.match(media, entries) { lf ->
            if (lf.mediaType == MediaType.VIDEO)
                // Videos also offer their MP4 creation time to the matcher. Images offer none.
                Mp4Times.creationUtc(File(lf.id)) else null
        }

        // Build one resolver for the whole export from the bounding box of every GPS memory.
        val zoned = matched.mapNotNull { it.second }.filter { it.hasLocation }
        if (zoned.isNotEmpty()) {
            // The !! relies on hasLocation implying both coordinates are set.
            val lats = zoned.map { it.latitude!! }
            val lons = zoned.map { it.longitude!! }
            // One resolver spans min/max latitude and longitude of all located memories. With
            // none, the default resolver stays and every memory uses the device zone.
            tzResolver = TimezoneMapResolver(
                lats.min(), lons.min(),
                lats.max(), lons.max()
            )
        }

        // The memories without chat media — everything below reports against this set.
        val core = matched.filter { !it.first.isChat }
        val photos = core.count { it.first.mediaType == MediaType.IMAGE }
        val chat = matched.size - core.size
        val withLoc = core.count { it.second?.hasLocation == true }
        // Dates come from the entry's UTC time, falling back to the filename date.
        val days = core.mapNotNull { (lf, e) -> (e?.utc?.toLocalDate()) ?: runCatching { LocalDate.parse(lf.dateStr) }.getOrNull() }.sorted()
        val range = if (days.isNotEmpty()) "${days.first()} to ${days.last()}" else ""

        // Map-report extras ──────────────────────────────────────────────────────────────────────
        val years = days.groupingBy { it.year }.eachCount().toSortedMap().toList()
        val images = core.filter { it.first.mediaType == MediaType.IMAGE }
        val pool = if (images.isNotEmpty()) images else core
        // For example, 30 items give step 2, so indices 0, 2 and onward are picked, capped at 12.
        // Fewer than 24 items give step 1, so the first 12 (or all of them) are picked.
        val step = maxOf(1, pool.size / 12)
        val samples = pool.filterIndexed { i, _ -> i % step == 0 }.take(12).map { it.first.id }
        // The hero is the highest-scoring of the first 4000 items: image, caption, location and
        // metadata each add to the score; the earliest wins a tie.
        val head = core.take(4000)
        // The maximum score is 10 (an image with overlay, location and entry). maxByOrNull keeps
        // the first maximum, so core order breaks ties.
        val hero = head.maxByOrNull { (lf, e) ->
            (if (lf.mediaType == MediaType.IMAGE) 4 else 0) +
                (if (lf.overlayId != null) 3 else 0) +
                (if (e != null && e.hasLocation) 2 else 0) +
                (if (e != null) 1 else 0)
        }?.let { (lf, e) ->
            Hero(lf.id, lf.overlayId, lf.mediaType == MediaType.VIDEO,
                e?.let { timingFor(lf, it).local },
                e?.latitude, e?.longitude)
        }

        return Summary(core.size, photos, core.size - photos, withLoc, range, core.count { it.first.overlayId != null }, chat, entries.size, years, days.firstOrNull(), days.lastOrNull(), samples, hero)
    }

    /**
     * Process the matched memories. Without a licence, processing stops once [FREE_LIMIT] items
     * (counting earlier runs) have been rescued; the rest are reported as locked.
     */
    suspend fun process(options: RescueOptions, onProgress: (Progress) -> Unit): Result {
        // Load before taking the size, so the free-limit count reflects the file on disk.
        processed.load()
        // Rows from an earlier run must not be re-stamped again.
        videoDateFixups.clear()
        val entitled = processed.size()
        val items = if (options.includeChat) matched else matched.filter { !it.first.isChat }
        val total = items.size
        val namer = OutputNamer(options.folderLayout, options.filenameStyle)
        val errors = ArrayList<FileError>()
        // Recompute from scratch each run.
        captionsMerged = 0
        // Content keys already matched against history in this run.
        val seen = HashSet<String>()
        var photos = 0; var videos = 0; var failed = 0; var locked = 0; var alreadyDone = 0; var done = 0
        var located = 0
        for ((lf, entry) in items) {
            done++
            // Content key: size + hash of the file's head.
            val ckey = runCatching { keyFor(File(lf.id)) }.getOrNull()
            // Identity key: date + Snapchat UUID + content.
            val ikey = ckey?.let { lf.dateStr + "|" + lf.uuid.lowercase() + "|" + it }
            // A content key already in history also counts as done, once per run.
            val alias = ckey != null && processed.contains(ckey) && seen.add(ckey)
            // With no key (the file couldn't be read), the item is never skipped and never
            // recorded.
            if (ikey != null && (processed.contains(ikey) || alias)) {
                alreadyDone++; onProgress(Progress(done, total, "Skipping already-rescued")); continue
            }
            // The limit counts history as loaded at the start of the run plus this run's
            // successes. Failed and skipped items never count towards it.
            if (!options.licensed && entitled + photos + videos >= FREE_LIMIT) {
                // The counter has already been bumped for the current item, which is also left
                // unprocessed, hence the +1. For example, with total 150 and done 101, items 101
                // to 150 are locked, which is 50.
                locked = total - done + 1
                break
            }
            try {
                val hasLocation = entry != null && entry.hasLocation
                if (lf.mediaType == MediaType.VIDEO) { processVideo(lf, entry, namer, options); videos++ }
                else { processImage(lf, entry, namer, options); photos++ }
                if (hasLocation) located++
                val localDay = timingFor(lf, entry).local.toLocalDate()
                // Undated items carry NO_DATE_SENTINEL (year 2000), so they report no date rather
                // than a bogus one.
                val lastDate = localDay.takeIf { it.year > NO_DATE_SENTINEL.year }
                val phase = if (lf.mediaType == MediaType.VIDEO) "Rescuing videos" else "Rescuing photos"
                onProgress(Progress(done, total, phase, lastPath = lf.id, lastDate = lastDate,
                    lastIsVideo = lf.mediaType == MediaType.VIDEO))
                // Only recorded after a successful output, so failed items are tried again next
                // run.
                if (ikey != null) processed.add(ikey)
            } catch (t: Throwable) {
                failed++
                // No single export file can take the whole run down — record it, move on.
                errors.add(FileError(lf.name, "${t.javaClass.simpleName}: ${t.message ?: "couldn't be processed"}"))
                // A failing item still needs a progress tick, otherwise a run where every item
                // errors looks frozen.
                onProgress(Progress(done, total, "Rescuing"))
            }
        }
        // The MediaStore rows of inserted videos may get their date taken overwritten while the
        // media scanner settles, so set it again after a pause, twice.
        if (videoDateFixups.isNotEmpty()) {
            // Total pause is about 5 seconds. It runs only when at least one video went to
            // MediaStore.
            delay(2000)
            reassertVideoDates()
            delay(3000)
            reassertVideoDates()
        }
        // Work files are removed only when nothing was left locked.
        if (locked == 0) cleanup()
        return Result(photos, videos, failed, locked, alreadyDone, total, errors, captionsMerged, located)
    }

    /** Write the remembered date taken back onto each inserted video row. Entirely best-effort. */
    private fun reassertVideoDates() {
        val iterator = videoDateFixups.listIterator()
        while (iterator.hasNext()) {
            val (uri, target) = iterator.next()
            runCatching {
                // Failures are ignored. Each row is simply re-stamped on the next pass.
                context.contentResolver.update(uri, ContentValues().apply {
                    put(MediaStore.MediaColumns.DATE_TAKEN, target)
                }, null, null)
            }
        }
    }

    /** Forget all processed items so the next run starts fresh. */
    fun clearHistory() {
        processed.clear()
    }

    fun historyCount(): Int { processed.load(); return processed.size() }

    /** Per-file key: size + MD5 of the first 256 KB — same content → same key regardless of
     *  which folder the export was extracted into. */
    private fun keyFor(file: File): String {
        val size = file.length()
        // 262144 bytes is 256 KB. The key looks like "1048576-" followed by 32 hex digits.
        val head = ByteArray(262144)
        val read = FileInputStream(file).use { it.read(head) }
        val md = MessageDigest.getInstance("MD5")
        // An empty file reads -1, so only the size distinguishes it.
        md.update(head, 0, if (read < 0) 0 else read)
        val hex = md.digest().joinToString("") { "%02x".format(it) }
        return "$size-$hex"
    }

    /**
     * Both are needed: after cleanup the matched list is empty even if a folder existed.
     */
    fun hasExtracted(): Boolean = workDir != null && matched.isNotEmpty()

    /** Remove the extracted work files to free storage and forget the matched list. */
    fun cleanup() {
        workDir?.deleteRecursively()
        workDir = null
        matched = emptyList()
    }

    private fun timingFor(lf: LocalMedia, entry: MemoryEntry?): Timing {
        if (entry == null) {
            // No JSON entry: date from filename, day noon in the device zone, no location.
            val d = try { LocalDate.parse(lf.dateStr) } catch (_: Exception) { null }
            // With no parseable date, this becomes 2000-01-01 00:00 in the device zone.
            val local = d?.atTime(12, 0) ?: NO_DATE_SENTINEL
            val millis = local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            return Timing(local, null, millis, null, null)
        }
        val lat = entry.latitude
        val lng = entry.longitude
        // Zone for this memory: resolved from its GPS, else the device zone.
        val zone: ZoneId? = if (lat != null && lng != null) tzResolver.resolve(lat, lng) else null
        // The local wall-clock and offset follow the memory's zone, so the EXIF time matches where
        // it was taken.
        val (local, offset) = LocalTimes.localTimeAndOffset(entry.utc, zone ?: ZoneId.systemDefault())
        // Epoch millis come straight from UTC and are independent of the resolved zone.
        val millis = entry.utc.toInstant(ZoneOffset.UTC).toEpochMilli()
        return Timing(local, offset, millis, lat, lng)
    }

    /** Destination day for the name: the zone-correct local day when there is a JSON entry,
     *  otherwise the original filename's day. */
    private fun nameDay(lf: LocalMedia, entry: MemoryEntry?, t: Timing): String =
        if (entry != null) t.local.toLocalDate().toString() else lf.dateStr

    private fun processImage(lf: LocalMedia, entry: MemoryEntry?, namer: OutputNamer, options: RescueOptions) {
        val source = File(lf.id)
        val t = timingFor(lf, entry)
        // The output is always JPEG: either an untouched .jpg copy or a re-encode below.
        val mime = "image/jpeg"
        var ext = source.extension.lowercase()
        if (ext == "jpeg") ext = "jpg"

        // Merge the caption overlay only when the options ask for it and the overlay file exists.
        val overlayFile = if (options.mergeOverlays) lf.overlayId?.let { File(it).takeIf { f -> f.exists() } } else null
        val tmp = File(context.cacheDir, "tmp_${System.nanoTime()}.jpg")
        // Fast path: the base is already a JPEG and there's no caption to merge — the bytes are good
        // as-is; EXIF is written to the copy in place. Only re-encode when we actually need pixels.
        val needsDecode = ext != "jpg" || overlayFile != null
        if (!needsDecode) {
            source.copyTo(tmp, overwrite = true)
        } else {
            // Sampled decode keeps very large sources within memory.
            val baseBmp = BitmapUtils.decodeSampled(source.absolutePath)
                ?: throw IOException("couldn't read image")
            val finalBmp = if (overlayFile != null) {
                val overlayBmp = BitmapUtils.decodeSampled(overlayFile.absolutePath)
                if (overlayBmp != null) {
                    // Counted only when the overlay actually decoded, not merely when it exists.
                    captionsMerged++
                    OverlayCompositor.composite(baseBmp, overlayBmp)
                } else baseBmp
            } else baseBmp
            tmp.outputStream().use { finalBmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        }

        val place = if (options.placeNames && t.lat != null && t.lng != null) Geocoding.placeName(context, t.lat, t.lng) else null
        // EXIF is written after the re-encode, because compress would drop any metadata.
        ExifWriter.writeJpeg(tmp.absolutePath, t.local, t.offset, t.lat, t.lng, place)
        val rel = namer.relativePath(nameDay(lf, entry, t), "jpg", lf.name)
        output(tmp, rel, mime, t, place, options)
        // The temp file is removed only on success. If output throws, it stays in the cache
        // directory.
        tmp.delete()
    }

    /**
     * Write a finished temp file to its destination: the chosen output folder (SAF, with an optional
     * .xmp sidecar carrying [description]) or the Gallery (MediaStore).
     */
    private fun output(tmp: File, rel: String, mime: String, t: Timing, description: String?, options: RescueOptions) {
        val display = rel.substringAfterLast('/')
        val sub = subDirOf(rel)
        val tree = options.outputTreeUri
        // Folder mode without a picked tree falls through to the Gallery.
        if (options.outputMode == OutputMode.FOLDER && tree != null) {
            val xmp = if (options.writeXmp) XmpSidecar.build(t.local, t.offset, t.lat, t.lng, description) else null
            val ok = SafOutputWriter.write(context, tree, sub, display, mime, tmp, xmp)
            if (!ok) throw IOException("couldn't write to the output folder")
        } else if (mime.startsWith("video")) {
            val uri = tmp.inputStream().use { MediaStoreWriter.insertVideo(context, display, mime, t.dateTakenMillis, sub, it) }
            // Only rows MediaStore actually created are tracked for the date re-assert.
            if (uri != null) videoDateFixups.add(uri to t.dateTakenMillis)
        } else {
            tmp.inputStream().use { MediaStoreWriter.insertImage(context, display, mime, t.dateTakenMillis, sub, it) }
        }
    }

    /** Rows that get their MediaStore date re-asserted after the run (see process()). */
    private val videoDateFixups = ArrayList<Pair<Uri, Long>>()

    private fun subDirOf(rel: String): String {
        val i = rel.lastIndexOf('/')
        return if (i < 0) "" else rel.substring(0, i)
    }

    private fun processVideo(lf: LocalMedia, entry: MemoryEntry?, namer: OutputNamer, options: RescueOptions) {
        val source = File(lf.id)
        val t = timingFor(lf, entry)
        val overlayFile = if (options.mergeOverlays) lf.overlayId?.let { File(it).takeIf { f -> f.exists() } } else null
        val tmp = File(context.cacheDir, "tmpv_${System.nanoTime()}.mp4")
        // With a caption PNG, composite it into the video frames; otherwise (or if that fails)
        // remux with the location, or copy as a last resort.
        var composited = false
        if (overlayFile != null) {
            val png = BitmapUtils.decodeSampled(overlayFile.absolutePath)
            if (png != null) {
                try {
                    VideoOverlayTranscoder(source, png, tmp, t.lat, t.lng).transcode()
                    // An empty result counts as a failed composite, even without an exception.
                    composited = tmp.length() > 0
                    if (composited) captionsMerged++
                } catch (_: Exception) { composited = false }
            }
        }
        if (!composited) {
            // The remuxer reports false when it couldn't rewrite, and a plain copy still keeps the
            // video.
            if (!VideoRemuxer.remuxWithLocation(source, tmp, t.lat, t.lng)) {
                source.copyTo(tmp, overwrite = true)
            }
        }
        // Stamp the true creation date inside the MP4 before it is handed to the output.
        Mp4Times.writeCreation(tmp, t.dateTakenMillis)
        val rel = namer.relativePath(nameDay(lf, entry, t), "mp4", lf.name)
        output(tmp, rel, "video/mp4", t, null, options)
        tmp.delete()
    }

    /**
     * Collapse content-identical memories to one, keeping the copy that carries an overlay PNG
     * (so its caption isn't lost). Files that can't be read are kept as-is rather than risk
     * dropping a real photo.
     */
    private fun dedupe(media: List<LocalMedia>): List<LocalMedia> {
        val seen = HashMap<String, Int>() // key → index in `out`
        val out = ArrayList<LocalMedia>(media.size)
        for (lf in media) {
            // Date and UUID are part of the key, so identical bytes under different memories stay
            // separate.
            val key = try { "${lf.dateStr}|${lf.uuid.lowercase()}|" + keyFor(File(lf.id)) }
                      catch (_: Exception) { out.add(lf); continue }
            val prev = seen[key]
            if (prev == null) { seen[key] = out.size; out.add(lf) }
            else if (lf.overlayId != null && out[prev].overlayId == null) out[prev] = lf
        }
        return out
    }

    companion object {
        /** Number of items an unlicensed install may rescue, counting earlier runs. */
        const val FREE_LIMIT = 100

        /** Capture time used when a memory has no recoverable date. */
        val NO_DATE_SENTINEL: LocalDateTime = LocalDateTime.of(2000, 1, 1, 0, 0)
    }

    /** Resolved timing for one memory: local wall-clock, offset, epoch millis, coordinates. */
    private data class Timing(
        val local: LocalDateTime,
        val offset: String?,
        val dateTakenMillis: Long,
        val lat: Double?,
        val lng: Double?
    )
}
