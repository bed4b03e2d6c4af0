package com.ralnotro.app

import com.ralnotro.app.core.FilenameStyle
import com.ralnotro.app.core.FolderLayout
import com.ralnotro.app.core.LocalMedia
import com.ralnotro.app.core.LocalTimes
import com.ralnotro.app.core.Matcher
import com.ralnotro.app.core.MediaType
import com.ralnotro.app.core.MemoriesParser
import com.ralnotro.app.core.MemoryEntry
import com.ralnotro.app.core.OutputNamer
import com.ralnotro.app.io.MediaScanner
import com.ralnotro.app.io.Mp4Times
import com.ralnotro.app.io.TimezoneMapResolver
import com.ralnotro.app.io.XmpSidecar
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, off the device. */
class RulesTest {
    private fun local(uuid: String, day: String, type: MediaType = MediaType.IMAGE, chat: Boolean = false) =
        LocalMedia("/x/$uuid", "$uuid.jpg", day, uuid, type, isChat = chat)

    private fun entry(index: Int, utc: String, type: MediaType = MediaType.IMAGE) =
        MemoryEntry(LocalDateTime.parse(utc), type, index = index)

    @Test fun matcherPairsByDayAndTypeOnceEachAndNeverChat() {
        val photo = local("a", "2023-02-16")
        val second = local("b", "2023-02-16")
        val video = local("v", "2023-02-16", MediaType.VIDEO)
        val chat = local("c", "2023-02-17", chat = true)
        val entries = listOf(
            entry(0, "2023-02-16T10:00:00", MediaType.VIDEO),
            entry(1, "2023-02-16T11:00:00"),
            entry(2, "2023-02-17T11:00:00"),
        )
        val out = Matcher.match(listOf(photo, second, video, chat), entries).map { it.second?.index }
        assertEquals(listOf(1, null, 0, null), out)
    }

    @Test fun matcherTakesTheNearestVideoWithinTenMinutes() {
        val v1 = local("v1", "2023-03-01", MediaType.VIDEO)
        val v2 = local("v2", "2023-03-01", MediaType.VIDEO)
        val entries = listOf(entry(0, "2023-03-01T12:00:00", MediaType.VIDEO), entry(1, "2023-03-01T12:30:00", MediaType.VIDEO))
        val near = mapOf(v1 to "12:31", v2 to "12:02")
        assertEquals(listOf(1, 0), Matcher.match(listOf(v1, v2), entries) {
            LocalDateTime.parse("2023-03-01T${near[it]}:00")
        }.map { it.second?.index })
        // 15 minutes off is too far: v1 falls back to entry order instead of taking the 12:30 entry.
        assertEquals(listOf(0, 1), Matcher.match(listOf(v1, v2), entries) {
            if (it == v1) LocalDateTime.parse("2023-03-01T12:45:00") else null
        }.map { it.second?.index })
    }

    @Test fun parserStripsTheZoneReadsTheLocationAndSkipsWhatItCannotRead() {
        val entries = MemoriesParser.parse(
            """{"Saved Media": [
              {"Date": "2023-01-05 14:03:22 UTC", "Media Type": "Video", "Location": "Latitude, Longitude: -33.86, 151.2"},
              {"Date": "sometime", "Media Type": "Image"},
              {"Date": "2023-01-06 08:00:00", "Media Type": "Image", "Location": "Latitude, Longitude: ?, 1"}
            ]}""",
        )
        assertEquals(listOf(0, 2), entries.map { it.index })
        assertEquals(LocalDateTime.of(2023, 1, 5, 14, 3, 22), entries[0].utc)
        assertEquals(MediaType.VIDEO, entries[0].mediaType)
        assertEquals(-33.86 to 151.2, entries[0].latitude to entries[0].longitude)
        assertFalse(entries[1].hasLocation)
        assertEquals(emptyList<MemoryEntry>(), MemoriesParser.parse("{not json"))
    }

    @Test fun scannerPairsOverlaysFlagsChatAndSkipsThumbnails() {
        val root = TestFiles.dir()
        fun file(path: String) = File(root, path).apply { parentFile.mkdirs(); writeText(path) }
        val main = file("memories/2023-02-16_AAA-main.jpg")
        val overlay = file("memories/2023-02-16_AAA-overlay.png")
        file("memories/2023-02-16_thumbnail~AAA.jpg")
        file("chat_media/2022-01-01_media~DDD.jpg")
        file("chat_media/2022-01-02_EEE-main.mp4")
        val json = file("json/memories_history.json")

        val result = MediaScanner.scan(root)
        assertEquals(json, result.jsonFile)
        assertEquals(
            listOf(
                LocalMedia(File(root, "chat_media/2022-01-01_media~DDD.jpg").path, "2022-01-01_media~DDD.jpg", "2022-01-01", "DDD", MediaType.IMAGE, null, true),
                LocalMedia(File(root, "chat_media/2022-01-02_EEE-main.mp4").path, "2022-01-02_EEE-main.mp4", "2022-01-02", "EEE", MediaType.VIDEO, null, false),
                LocalMedia(main.path, main.name, "2023-02-16", "AAA", MediaType.IMAGE, overlay.path, false),
            ),
            result.media,
        )
    }

    @Test fun namerFollowsLayoutAndStyleAndNumbersCollisions() {
        val byYear = OutputNamer(FolderLayout.YEAR, FilenameStyle.DATE)
        assertEquals("2023/2023-02-16.jpg", byYear.relativePath("2023-02-16", "jpg", "a.jpg"))
        assertEquals("2023/2023-02-16_001.jpg", byYear.relativePath("2023-02-16", "jpg", "b.jpg"))
        assertEquals("no_date/no_date.mp4", byYear.relativePath("unknown", "mp4", "c.mp4"))
        val original = OutputNamer(FolderLayout.YEAR_MONTH, FilenameStyle.ORIGINAL)
        assertEquals("2023/02/2023-02-16_AAA-main.jpg", original.relativePath("2023-02-16", "jpg", "2023-02-16_AAA-main.png"))
        assertEquals("2023-02-16.jpg", OutputNamer(FolderLayout.FLAT, FilenameStyle.DATE).relativePath("2023-02-16", "jpg", null))
    }

    @Test fun mp4TimesAreWrittenAndReadBack() {
        val file = File(TestFiles.dir(), "v.mp4").apply { writeBytes(TestFiles.mp4(LocalDateTime.of(2015, 1, 1, 0, 0))) }
        val taken = LocalDateTime.of(2024, 5, 6, 7, 8, 9)
        assertTrue(Mp4Times.writeCreation(file, taken.toInstant(ZoneOffset.UTC).toEpochMilli()))
        assertEquals(taken, Mp4Times.creationUtc(file))
        // The 1904 epoch itself is no date.
        assertTrue(Mp4Times.writeCreation(file, LocalDateTime.of(1904, 1, 1, 0, 0).toInstant(ZoneOffset.UTC).toEpochMilli()))
        assertNull(Mp4Times.creationUtc(file))
    }

    @Test fun xmpCarriesHemispheresAndEscapesTheDescription() {
        val xmp = XmpSidecar.build(LocalDateTime.of(2023, 2, 16, 14, 5), "-03:00", -22.5, -43.25, "Tom & Jerry <3")
        assertTrue(xmp, xmp.contains("<xmp:CreateDate>2023-02-16T14:05:00-03:00</xmp:CreateDate>"))
        assertTrue(xmp, xmp.contains(">22,30.0000S<") && xmp.contains(">43,15.0000W<"))
        assertTrue(xmp, xmp.contains("Tom &amp; Jerry &lt;3"))
    }

    @Test fun localTimesGiveTheWallClockAndANumericOffset() {
        val utc = LocalDateTime.of(2023, 7, 1, 12, 0)
        assertEquals(LocalDateTime.of(2023, 7, 1, 17, 30) to "+05:30", LocalTimes.localTimeAndOffset(utc, ZoneId.of("Asia/Kolkata")))
        assertEquals(LocalDateTime.of(2023, 7, 1, 14, 0) to "+02:00", LocalTimes.localTimeAndOffset(utc, ZoneId.of("Europe/Berlin")))
        assertEquals(utc to "+00:00", LocalTimes.localTimeAndOffset(utc, ZoneOffset.UTC))
    }

    @Test fun timezoneMapResolvesACoordinate() {
        val resolver = TimezoneMapResolver(52.0, 13.0, 53.0, 14.0)
        assertEquals(ZoneId.of("Europe/Berlin"), resolver.resolve(52.52, 13.405))
    }
}
