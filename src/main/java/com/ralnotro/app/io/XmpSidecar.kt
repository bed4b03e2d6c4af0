/*
 * Produces an XMP packet as plain text. build formats the capture time to whole seconds, appends
 * the offset verbatim and writes it into three date properties, then inserts GPS and description
 * blocks only when supplied. gpsString turns signed decimal degrees into a "degrees,minutesREF"
 * string.
 */
package com.ralnotro.app.io

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Builds an XMP sidecar carrying the capture time, optional GPS position and
 * optional description.
 */
object XmpSidecar {

    /**
     * Has no fraction of a second and no zone; any offset is appended by build.
     */
    private val isoFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

    /**
     * Example: latitude -33.8568 gives deg 33 and min 0.8568*60 = 51.408, so "33,51.4080S";
     * exactly 0 counts as N or E.
     */
    fun gpsString(value: Double, isLat: Boolean): String {
        val ref = if (isLat) { if (value >= 0) "N" else "S" } else { if (value >= 0) "E" else "W" }
        val a = abs(value)
        val deg = a.toInt()
        val min = (a - deg) * 60
        // Locale.ROOT keeps a dot as the decimal separator on every device, so the comma stays the
        // only field separator.
        return "%d,%.4f%s".format(Locale.ROOT, deg, min, ref)
    }

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped again;
     * it is only applied to element text.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    fun build(
        date: LocalDateTime,
        offset: String?,
        latitude: Double?,
        longitude: Double?,
        description: String?
    ): String {
        // Example: an offset "+02:00" gives "2023-05-01T14:03:09+02:00", and a null offset leaves
        // a time without a zone.
        val iso = date.format(isoFmt) + (offset ?: "")
        // Both coordinates must be present; either one alone omits GPS entirely.
        val gps = if (latitude != null && longitude != null) buildString {
            append("   <exif:GPSLatitude>").append(gpsString(latitude, true)).append("</exif:GPSLatitude>\n")
            append("   <exif:GPSLongitude>").append(gpsString(longitude, false)).append("</exif:GPSLongitude>\n")
        } else ""
        // Null or blank descriptions are omitted rather than written empty.
        val desc = if (!description.isNullOrBlank()) buildString {
            append("   <dc:description>\n    <rdf:Alt>\n     <rdf:li xml:lang=\"x-default\">")
            append(esc(description))
            append("</rdf:li>\n    </rdf:Alt>\n   </dc:description>\n")
        } else ""
        // The packet layout is fixed; only the date, GPS and description parts vary between calls.
        return buildString {
            append("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n")
            append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\" x:xmptk=\"RalnoTro\">\n")
            append(" <rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n")
            append("  <rdf:Description rdf:about=\"\"\n")
            append("    xmlns:exif=\"http://ns.adobe.com/exif/1.0/\"\n")
            append("    xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\"\n")
            append("    xmlns:photoshop=\"http://ns.adobe.com/photoshop/1.0/\"\n")
            append("    xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n")
            append("   <exif:DateTimeOriginal>").append(iso).append("</exif:DateTimeOriginal>\n")
            append("   <photoshop:DateCreated>").append(iso).append("</photoshop:DateCreated>\n")
            append("   <xmp:CreateDate>").append(iso).append("</xmp:CreateDate>\n")
            append(gps).append(desc)
            append("  </rdf:Description>\n")
            append(" </rdf:RDF>\n")
            append("</x:xmpmeta>\n")
            append("<?xpacket end=\"w\"?>\n")
        }
    }
}
