package com.ralnotro.app.io

import com.ralnotro.app.core.LocalMedia
import com.ralnotro.app.core.MediaType
import java.io.File

/**
 * Collects exported media files under a root folder and pairs each main or
 * zip-internal media file with its overlay, matched by (date, base name).
 * Thumbnails and overlay files themselves are skipped. Files whose names don't
 * follow a known pattern take their date from the name if one is present,
 * otherwise "unknown".
 */
object MediaScanner {

    /**
     * Date and base come from groups 1 and 2, so "2021-05-06_abc-main.jpg" gives ("2021-05-06",
     * "abc"), the key its overlay is looked up by.
     */
    private val mainRe = Regex("^(\\d{4}-\\d{2}-\\d{2})_(.+)-main\\.(jpg|jpeg|png|mp4|mov|webp)$", RegexOption.IGNORE_CASE)
    private val overlayRe = Regex("^(\\d{4}-\\d{2}-\\d{2})_(.+)-overlay\\.png$", RegexOption.IGNORE_CASE)

    // Zip-internal pattern: media~<base>.<ext>, optional overlay~<base> / b~<base> sibling.
    private val mediaRe = Regex("^(\\d{4}-\\d{2}-\\d{2})_media~([^.]+)\\.(jpg|jpeg|png|mp4|mov|webp)$", RegexOption.IGNORE_CASE)
    private val chatOverlayRe = Regex("^(\\d{4}-\\d{2}-\\d{2})_(overlay|b)~(.+)\\.(png|webp)$", RegexOption.IGNORE_CASE)

    private val datePrefixRe = Regex("^(\\d{4}-\\d{2}-\\d{2})")
    private val anyDateRe = Regex("(\\d{4}-\\d{2}-\\d{2})")
    private val mediaExts = setOf("jpg", "jpeg", "png", "mp4", "mov", "webp")
    private val thumbRe = Regex("^\\d{4}-\\d{2}-\\d{2}_thumbnail~", RegexOption.IGNORE_CASE)
    private val chatBlobRe = Regex("^\\d{4}-\\d{2}-\\d{2}_b~", RegexOption.IGNORE_CASE)

    data class Result(val media: List<LocalMedia>, val jsonFile: File?)

    fun scan(root: File): Result {
        // Materialised once because the list is walked twice: first to index overlays, then to
        // collect media.
        val all = root.walkTopDown().filter { it.isFile }.toList()
        // The first match in walk order wins if several folders hold one.
        val json = all.firstOrNull { it.name.equals("memories_history.json", ignoreCase = true) }

        // Overlay index keyed by (date, base).
        val overlayIndex = mutableMapOf<Pair<String, String>, File>()
        for (f in all) {
            // If an overlay~ and a b~ file share (date, base), the one walked later replaces the
            // earlier.
            overlayRe.matchEntire(f.name)?.let { overlayIndex[it.groupValues[1] to it.groupValues[2]] = f }
            // chat overlays use the same base for overlay~ and b~ blob
            chatOverlayRe.matchEntire(f.name)?.let { overlayIndex[it.groupValues[1] to it.groupValues[3]] = f }
        }

        val media = ArrayList<LocalMedia>()
        for (f in all) {
            val ext = f.extension.lowercase()
            if (ext !in mediaExts) continue
            if (thumbRe.containsMatchIn(f.name)) continue
            if (overlayRe.matches(f.name)) continue
            if (chatOverlayRe.matches(f.name)) continue
            // skip png/webp images that are neither main nor zip-internal media
            if ((ext == "png" || ext == "webp") && !mainRe.matches(f.name) && !mediaRe.matches(f.name)) continue

            val m = mainRe.matchEntire(f.name)
            val zipInternal = if (m == null) mediaRe.matchEntire(f.name) else null
            val date: String
            val base: String
            val overlayKey: Pair<String, String>?
            when {
                m != null -> { date = m.groupValues[1]; base = m.groupValues[2]; overlayKey = date to base }
                zipInternal != null -> {
                    date = zipInternal.groupValues[1]; base = zipInternal.groupValues[2]
                    overlayKey = date to base
                }
                else -> {
                    // A leading date is preferred over one found elsewhere in the name.
                    val dm = datePrefixRe.find(f.name) ?: anyDateRe.find(f.name)
                    date = dm?.groupValues?.get(1) ?: "unknown"
                    base = f.nameWithoutExtension
                    overlayKey = null
                }
            }
            val overlay = overlayKey?.let { overlayIndex[it] }
            val type = if (ext == "mp4" || ext == "mov") MediaType.VIDEO else MediaType.IMAGE
            // Only folders between the file and root count; root itself named chat_media does not.
            val inChatFolder = generateSequence(f.parentFile) { it.parentFile }
                .takeWhile { it != root }
                .any { it.name.equals("chat_media", ignoreCase = true) }
            // A -main file is never a chat photo, even inside chat_media.
            val isChat = m == null && (zipInternal != null || chatBlobRe.containsMatchIn(f.name) || inChatFolder)
            media.add(
                LocalMedia(
                    id = f.absolutePath,
                    name = f.name,
                    dateStr = date,
                    uuid = base,
                    mediaType = type,
                    overlayId = overlay?.absolutePath,
                    isChat = isChat
                )
            )
        }
        // ISO dates sort correctly as text; "unknown" sorts after all digit-led dates.
        media.sortBy { it.dateStr + it.name }
        return Result(media, json)
    }
}
