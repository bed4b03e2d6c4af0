package com.ralnotro.app

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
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
import com.ralnotro.app.io.RescueService
import com.ralnotro.app.stubs.LicenceServerStub
import com.ralnotro.app.stubs.LocalDocumentsProvider
import java.io.File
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

    private fun waitFor(text: String) = try { app.waitUntil(60_000) { shows(text) } } catch (e: Throwable) {
        app.onAllNodes(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsProperties.Text), true).fetchSemanticsNodes().forEach { println("DBG " + it.config[androidx.compose.ui.semantics.SemanticsProperties.Text]) }
        throw e }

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
}
