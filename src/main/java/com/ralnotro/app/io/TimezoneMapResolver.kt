package com.ralnotro.app.io

import com.ralnotro.app.core.TimeZoneResolver

import java.time.ZoneId

import us.dustinj.timezonemap.TimeZoneMap

/**
 * Offline lat/lng -> ZoneId via the timezonemap library. The map is loaded
 * lazily for the given bounding box, widened by one degree and clamped to valid
 * coordinates. Returns null when no zone is found or the lookup fails.
 */
class TimezoneMapResolver(
    private val minLat: Double,
    private val minLng: Double,
    private val maxLat: Double,
    private val maxLng: Double
) : TimeZoneResolver {

    /**
     * Failure to load is cached as null, so it isn't retried, and every resolve then returns null.
     * Example: latitudes 10..20 load as 9..21, while 89.5 widens only to 90.
     */
    private val map: TimeZoneMap? by lazy {
        runCatching {
            TimeZoneMap.forRegion(
                (minLat - 1).coerceAtLeast(-90.0),
                (minLng - 1).coerceAtLeast(-180.0),
                (maxLat + 1).coerceAtMost(90.0),
                (maxLng + 1).coerceAtMost(180.0)
            )
        }.getOrNull()
    }

    override fun resolve(latitude: Double, longitude: Double): ZoneId? {
        val m = map ?: return null
        return runCatching {
            // Returns null from resolve when no zone overlaps the point.
            val tz = m.getOverlappingTimeZone(latitude, longitude) ?: return null
            ZoneId.of(tz.zoneId)
        }.getOrNull()
    }
}
