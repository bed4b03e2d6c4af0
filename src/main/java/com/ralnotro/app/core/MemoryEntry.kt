package com.ralnotro.app.core

import java.time.LocalDateTime

/**
 * A single normalized memory record.
 *
 * [utc] is the UTC date and time of the record and is the source of the day group.
 * [latitude]/[longitude] are null when the memory has no position.
 * Android-free: pure data, safe to use in core-unit tests.
 */
data class MemoryEntry(
    val utc: LocalDateTime,
    val mediaType: MediaType,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationRaw: String = "",
    /** Index of this record within the source input (stable input order). */
    val index: Int = 0,
) {
    /**
     * Both coordinates must be present; a record with only one of them counts as having no
     * position.
     */
    val hasLocation: Boolean get() = latitude != null && longitude != null

    /** The day key used for grouping: the UTC calendar date. */
    val dayKey: String get() = utc.toLocalDate().toString()
}
