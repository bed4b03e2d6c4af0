package com.ralnotro.app.io

import androidx.exifinterface.media.ExifInterface

import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Writes EXIF metadata into exported JPEGs using AndroidX
 * [androidx.exifinterface.media.ExifInterface].
 */
object ExifWriter {

    /**
     * EXIF uses colons in the date part too, e.g. "2023:02:16 14:05:00".
     */
    private val exifDate: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")

    /**
     * Stamps the date/time tags, optional offset tags, an optional GPS coordinate and an
     * optional description onto the file at [filePath].
     *
     * @param filePath the JPEG to update.
     * @param local the local date and time written to the date/time tags.
     * @param offset the UTC offset (e.g. "+05:30"), or null to omit the offset tags.
     * @param latitude the GPS latitude to write, or null to skip geolocation.
     * @param longitude the GPS longitude to write, or null to skip geolocation.
     * @param description the image description, or null/blank to skip it.
     */
    @Throws(IOException::class)
    fun writeJpeg(
        filePath: String,
        local: LocalDateTime,
        offset: String?,
        latitude: Double?,
        longitude: Double?,
        description: String?,
    ) {
        val exif = ExifInterface(filePath)
        val dateStr = local.format(exifDate)
        // The same local time goes into all three date tags, so readers that check any one of them
        // agree.
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateStr)
        exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, dateStr)
        exif.setAttribute(ExifInterface.TAG_DATETIME, dateStr)
        // Without the offset tags, readers treat the times as having no zone.
        if (offset != null) {
            exif.setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, offset)
            exif.setAttribute(ExifInterface.TAG_OFFSET_TIME_DIGITIZED, offset)
            exif.setAttribute(ExifInterface.TAG_OFFSET_TIME, offset)
        }
        if (latitude != null && longitude != null) {
            exif.setLatLong(latitude, longitude)
        }
        if (!description.isNullOrBlank()) {
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, description)
        }
        // Nothing reaches the file until this call, which rewrites it and can throw IOException.
        exif.saveAttributes()
    }
}
