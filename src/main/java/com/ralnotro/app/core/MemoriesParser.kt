package com.ralnotro.app.core

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Parses a Snapchat memories JSON export into a list of [MemoryEntry]. */
object MemoriesParser {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val locationRegex =
        Regex("""Latitude,\s*Longitude:\s*(-?[\d.]+),\s*(-?[\d.]+)""")

    // Timestamps may carry a trailing zone abbreviation (e.g. " UTC"),
    // which is stripped before parsing.
    private val dateFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    /**
     * Only the text is removed and no offset is applied, so "2023-01-05 14:03:22 UTC" parses as
     * the local time 2023-01-05T14:03:22.
     */
    private val trailingZoneRegex = Regex("""\s+[A-Za-z]{2,4}$""")

    fun parseLocation(s: String?): Pair<Double?, Double?> {
        if (s.isNullOrBlank()) return null to null
        val m = locationRegex.find(s) ?: return null to null
        val lat = m.groupValues[1].toDoubleOrNull()
        val lon = m.groupValues[2].toDoubleOrNull()
        return if (lat != null && lon != null) lat to lon else null to null
    }

    fun parseDate(raw: String): LocalDateTime? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        val cleaned = trailingZoneRegex.replace(s, "")
        return try {
            LocalDateTime.parse(cleaned, dateFmt)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Parses the full JSON export. Returns an empty list if the JSON cannot be
     * decoded; entries whose date cannot be parsed are skipped.
     */
    fun parse(jsonText: String): List<MemoryEntry> {
        val export = try {
            json.decodeFromString<SnapExport>(jsonText)
        } catch (e: Exception) {
            // A decode failure returns the same empty list as an export with no media.
            return emptyList()
        }

        // index is the position in "Saved Media" and is kept for skipped items, so indexes in the
        // result can have gaps.
        return export.savedMedia.mapIndexedNotNull { index, item ->
            val date = parseDate(item.date) ?: return@mapIndexedNotNull null
            val (lat, lon) = parseLocation(item.location)
            MemoryEntry(
                utc = date,
                mediaType = MediaType.fromString(item.mediaType),
                latitude = lat,
                longitude = lon,
                locationRaw = item.location,
                index = index,
            )
        }
    }

    @Serializable
    private data class SnapExport(
        @SerialName("Saved Media") val savedMedia: List<SnapItem> = emptyList(),
    )

    @Serializable
    private data class SnapItem(
        @SerialName("Date") val date: String = "",
        @SerialName("Media Type") val mediaType: String = "Image",
        @SerialName("Location") val location: String = "",
        // Decoded but not used by the parser.
        @SerialName("Download Link") val downloadLink: String = "",
    )
}
