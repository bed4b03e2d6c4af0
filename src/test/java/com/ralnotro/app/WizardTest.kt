package com.ralnotro.app

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.exifinterface.media.ExifInterface
import com.ralnotro.app.io.CrashLog
import com.ralnotro.app.io.Mp4Times
import com.ralnotro.app.io.RescueService
import com.ralnotro.app.stubs.LicenceServerStub
import com.ralnotro.app.stubs.LocalDocumentsProvider
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each job run from MainActivity through the wizard, with the host's stand-ins in place. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp")
class WizardTest {
    @get:Rule(order = 0) val engine = FreshEngine()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Before fun host() {
        LocalDocumentsProvider.register()
        LicenceServerStub.start()
    }

    private fun click(text: String) = app.onNodeWithText(text).performScrollTo().performClick()

    private fun shows(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = app.waitUntil(60_000) { shows(text) }

    /** The system folder picker's part: it answers with the tree of [dir]. */
    private fun answerPicker(dir: File) {
        val shadow = shadowOf(app.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(LocalDocumentsProvider.treeUri(dir)))
    }

    private fun scan(export: File) {
        click("Pick your export folder")
        answerPicker(export)
        waitFor("memories found")
    }

    private fun rescue() {
        click("Start rescue")
        waitFor("Rescue finished")
    }

    private fun stat(label: String, value: Int) = app.onNode(hasText(label) and hasText("$value")).assertExists()

    @Test fun startsOnThePickStep() {
        app.onNodeWithText("Pick your export folder").assertExists()
        app.onNodeWithText("RalnoTro").assertExists()
    }

    @Test fun scanShowsTheSummary() {
        scan(TestFiles.export())
        app.onNodeWithText("3 memories found").assertExists()
        app.onNodeWithText("2021-07-04 to 2023-03-01").assertExists()
        stat("Photos", 2); stat("Videos", 1); stat("With location", 2)
        stat("Captions", 2); stat("Chat media", 1); stat("Listed in the export", 3)
        stat("2021", 1); stat("2023", 2)
        app.onNodeWithText("Free version: 100 of 100 rescues left").assertExists()
    }

    @Test fun aFolderWithoutAnExportShowsTheError() {
        val empty = TestFiles.dir().apply { File(this, "notes.txt").writeText("nothing here") }
        click("Pick your export folder")
        answerPicker(empty)
        waitFor("No Snapchat export found in that folder.")
        assertTrue(CrashLog.logFile(app.activity).readText().contains("startScan"))
    }

    @Test fun optionsAndARescueToAFolder() {
        val export = TestFiles.export()
        val out = TestFiles.dir()
        scan(export)
        click("Continue")
        click("Year + mo")
        click("Snapchat's")
        click("A folder")
        click("Choose the output folder")
        answerPicker(out)
        click("XMP sidecars")
        click("Back")
        app.onNodeWithText("3 memories found").assertExists()
        click("Options")
        app.onNodeWithText("Year + mo").assertIsSelected()
        app.onNodeWithText("Output folder chosen").assertExists()
        app.onNodeWithText("XMP sidecars").assertIsOn()
        rescue()
        stat("Photos", 2); stat("Videos", 1); stat("Failed", 0); stat("With location", 2)

        val photo = File(out, "2023/02/2023-02-16_AAA-main.jpg")
        val exif = ExifInterface(photo.path)
        assertEquals("2023:02:16 14:05:00", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
        assertEquals("+01:00", exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL))
        assertEquals(52.52, exif.latLong!![0], 1e-4)
        assertEquals(13.405, exif.latLong!![1], 1e-4)
        val xmp = File(out, "2023/02/2023-02-16_AAA-main.jpg.xmp").readText()
        assertTrue(xmp, xmp.contains("<exif:DateTimeOriginal>2023-02-16T14:05:00+01:00<") && xmp.contains(">52,31.2000N<"))
        assertEquals(LocalDateTime.of(2023, 3, 1, 10, 0), Mp4Times.creationUtc(File(out, "2023/03/2023-03-01_BBB-main.mp4")))
        assertTrue(File(out, "2021/07/2021-07-04_CCC-main.jpg").isFile)
        val written = out.walk().count { it.isFile }

        // A second run of the same export skips what is already rescued.
        click("Start over")
        scan(export)
        click("Continue")
        rescue()
        stat("Already rescued", 3); stat("Photos", 0)
        assertEquals(written, out.walk().count { it.isFile })
    }

    @Test fun aRescueToTheGalleryWithItsNotification() {
        scan(TestFiles.export())
        click("Continue")
        click("Start rescue")
        val started = shadowOf(app.activity.application).nextStartedService
        assertEquals(RescueService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(RescueService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("RalnoTro", notification.extras.getString(Notification.EXTRA_TITLE))
        waitFor("Rescue finished")
        stat("Photos", 2); stat("Videos", 1)

        val inserts = shadowOf(app.activity.contentResolver).insertStatements.map { it.contentValues }.map {
            Triple(it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), it.getAsString(MediaStore.MediaColumns.RELATIVE_PATH),
                Instant.ofEpochMilli(it.getAsLong(MediaStore.MediaColumns.DATE_TAKEN)).toString())
        }
        assertEquals(listOf(
            Triple("2021-07-04.jpg", "DCIM/RalnoTro/2021", "2021-07-04T12:00:00Z"),
            Triple("2023-02-16.jpg", "DCIM/RalnoTro/2023", "2023-02-16T13:05:00Z"),
            Triple("2023-03-01.mp4", "DCIM/RalnoTro/2023", "2023-03-01T10:00:00Z"),
        ), inserts)
    }

    @Test fun theFreeLimitLocksTheRestAndALicenceIsRefused() {
        val export = TestFiles.dir()
        val jpeg = TestFiles.jpeg()
        repeat(101) { File(export, "2022-05-01_N%03d-main.jpg".format(it)).writeBytes(jpeg) }
        scan(export)
        click("Continue")
        rescue()
        stat("Photos", 100)
        app.onNodeWithText("1 more locked", substring = true).assertExists()

        click("Buy a licence")
        val buy = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, buy.action)
        assertEquals(BuildConfig.BUY_URL, buy.dataString)

        click("Activate")
        waitFor("Please enter your licence key.")
        app.onNodeWithText("Licence key").performTextInput("RALNO-1234")
        click("Activate")
        waitFor(LicenceServerStub.REFUSAL)

        click("Finish the rest")
        waitFor("Rescue finished")
        stat("Already rescued", 100); stat("Photos", 0)
        app.onNodeWithText("1 more locked", substring = true).assertExists()
    }

    @Test fun startOverAndForgetHistory() {
        val export = TestFiles.export()
        scan(export)
        click("Continue")
        rescue()
        click("Forget history")
        click("Start over")
        app.onNodeWithText("Pick your export folder").assertExists()
        scan(export)
        app.onNodeWithText("Free version: 100 of 100 rescues left").assertExists()
        click("Continue")
        rescue()
        stat("Already rescued", 0); stat("Photos", 2)
    }
}
