package com.ralnotro.app.core

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** UTC to local wall-clock conversion for EXIF and XMP. */
object LocalTimes {

    /** "+05:30", and "+00:00" rather than "Z" for UTC, as the EXIF offset tags want it. */
    private val offsetFmt = DateTimeFormatter.ofPattern("xxx")

    /** The wall-clock time that [utc] shows in [zone], and that zone's offset at that instant. */
    fun localTimeAndOffset(utc: LocalDateTime, zone: ZoneId): Pair<LocalDateTime, String> {
        val zoned = utc.atOffset(ZoneOffset.UTC).atZoneSameInstant(zone)
        return zoned.toLocalDateTime() to zoned.format(offsetFmt)
    }
}
