package com.ralnotro.app.io

import android.content.Context
import android.location.Geocoder

import java.util.Locale

/**
 * Reverse-geocodes a coordinate to a short human place name via Android's [Geocoder].
 * Returns what it can, or null when unavailable or on failure.
 */
object Geocoding {
    @Suppress("DEPRECATION") // synchronous getFromLocation
    fun placeName(context: Context, lat: Double, lng: Double): String? = try {
        // Without a geocoder backend there is nothing to ask; otherwise the most specific name
        // wins, down to the country.
        if (!Geocoder.isPresent()) null
        else Geocoder(context, Locale.getDefault())
            .getFromLocation(lat, lng, 1)
            ?.firstOrNull()
            ?.let { it.locality ?: it.subLocality ?: it.subAdminArea ?: it.adminArea ?: it.countryName }
    } catch (_: Exception) {
        null
    }
}
