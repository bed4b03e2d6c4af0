package com.ralnotro.app

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.ralnotro.app.io.RescueEngine
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.rules.ExternalResource

/** Inputs the tests make: media files and small Snapchat exports. */
object TestFiles {
    fun dir(): File = Files.createTempDirectory("ralnotro").toFile()

    fun jpeg(color: Int = Color.BLUE): ByteArray {
        val bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** A caption overlay: transparent, with a white band. */
    fun overlayPng(): ByteArray {
        val bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)
        for (x in 0 until 32) for (y in 12 until 20) bmp.setPixel(x, y, Color.WHITE)
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** The smallest MP4 that carries times: ftyp, then moov with mvhd and a trak's tkhd and mdhd. */
    fun mp4(createdUtc: LocalDateTime): ByteArray {
        val t = (createdUtc.toEpochSecond(ZoneOffset.UTC) + 2082844800L).toInt()
        fun box(type: String, body: ByteArray): ByteArray = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(body.size + 8); writeBytes(type); write(body) }
        }.toByteArray()
        fun header(size: Int) = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(0); writeInt(t); writeInt(t); write(ByteArray(size - 12)) }
        }.toByteArray()
        val trak = box("trak", box("tkhd", header(84)) + box("mdia", box("mdhd", header(24))))
        return box("ftyp", "isom\u0000\u0000\u0002\u0000isom".toByteArray()) + box("moov", box("mvhd", header(100)) + trak)
    }

    /**
     * A small export: a zip with a photo and its caption, a video and its caption, and a chat photo;
     * beside it memories_history.json and a loose photo. Two memories carry a location in Berlin.
     */
    fun export(): File {
        val root = dir()
        ZipOutputStream(File(root, "mydata~1.zip").outputStream()).use { zip ->
            fun put(name: String, bytes: ByteArray) { zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
            put("memories/2023-02-16_AAA-main.jpg", jpeg())
            put("memories/2023-02-16_AAA-overlay.png", overlayPng())
            put("memories/2023-03-01_BBB-main.mp4", mp4(LocalDateTime.of(2023, 3, 1, 10, 0)))
            put("memories/2023-03-01_BBB-overlay.png", overlayPng())
            put("chat_media/2022-01-01_media~DDD.jpg", jpeg(Color.RED))
        }
        File(root, "memories_history.json").writeText(
            """{"Saved Media": [
              {"Date": "2023-02-16 13:05:00 UTC", "Media Type": "Image", "Location": "Latitude, Longitude: 52.52, 13.405"},
              {"Date": "2023-03-01 10:00:00 UTC", "Media Type": "Video", "Location": "Latitude, Longitude: 52.52, 13.405"},
              {"Date": "2021-07-04 12:00:00 UTC", "Media Type": "Image", "Location": ""}
            ]}""",
        )
        File(root, "2021-07-04_CCC-main.jpg").writeBytes(jpeg(Color.GREEN))
        return root
    }
}

/** Gives each test a fresh RescueEngine: the object outlives the application of a previous test. */
class FreshEngine : ExternalResource() {
    override fun before() {
        RescueEngine.cancel()
        RescueEngine::class.java.getDeclaredField("session").apply { isAccessible = true }.set(RescueEngine, null)
        RescueEngine.clear()
        RescueEngine.init(ApplicationProvider.getApplicationContext())
    }
}
