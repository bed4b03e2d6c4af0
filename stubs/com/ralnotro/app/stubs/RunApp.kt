/*
 * Stand-in for the device that starts the app: runs MainActivity under Robolectric, the host here.
 * It does the host's part and no more: registers the documents provider and the licence server
 * stand-ins, creates the activity, prints the texts on screen and saves a PNG of the screen as
 * target/screen.png. Started by README's start command (mvn test -Dtest=RunApp).
 */
package com.ralnotro.app.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.ralnotro.app.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RunApp {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        LocalDocumentsProvider.register()
        LicenceServerStub.start()
        app.waitForIdle()
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("screen: ${it.text}") }
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: ${png.absolutePath}")
    }
}
