package com.ralnotro.app

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.ralnotro.app.billing.LicenseManager
import com.ralnotro.app.io.ZipExtractor
import com.ralnotro.app.stubs.LicenceServerStub
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that need Android: zip extraction and licence activation. */
@RunWith(RobolectricTestRunner::class)
class AndroidRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun zipEntriesThatEscapeTheFolderAreSkipped() {
        val zip = File(TestFiles.dir(), "export.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for (name in listOf("memories/a.jpg", "../escaped.jpg", "memories/../../out2/b.jpg")) {
                out.putNextEntry(ZipEntry(name)); out.write(1); out.closeEntry()
            }
        }
        val dest = File(TestFiles.dir(), "out")
        ZipExtractor.extract(context, listOf(Uri.fromFile(zip)), dest)
        assertEquals(listOf(File(dest, "memories/a.jpg")), dest.parentFile.walk().filter { it.isFile }.toList())
    }

    @Test fun licenceActivationRefusals() {
        val license = LicenseManager(context)
        assertEquals(LicenseManager.Result(false, "Please enter your licence key."), license.activate("  "))
        LicenceServerStub.start()
        assertEquals(LicenseManager.Result(false, LicenceServerStub.REFUSAL), license.activate("RALNO-1234"))
        System.setProperty("ralnotro.license.url", "http://127.0.0.1:1")
        assertEquals(LicenseManager.Result(false, "Couldn't reach the licence server. Check your connection."), license.activate("RALNO-1234"))
        assertFalse(license.isActivated)
    }
}
