package com.ralnotro.app.core

import java.time.ZoneId

/**
 * Abstraction over "what time zone applies at this location?" so the time-zone
 * logic is unit-testable off-device.
 */
fun interface TimeZoneResolver {
    /**
     * @return the geographic time zone for the given coordinates, or null when no
     *         zone is known.
     */
    fun resolve(latitude: Double, longitude: Double): ZoneId?
}
