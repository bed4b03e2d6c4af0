package com.ralnotro.app.io

import android.content.Context
import android.os.Build

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Appends a crash record to a file in the app's external files dir, falling back
 * to the internal files dir when external storage is unavailable.
 */
object CrashLog {
    const val FILE_NAME = "ralnotro-crash.txt"

    private fun stack(t: Throwable): String =
        StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString()

    fun deviceInfo(): String = buildString {
        val rt = Runtime.getRuntime()
        append("device=${Build.MANUFACTURER} ${Build.MODEL}")
        append(", android=${Build.VERSION.RELEASE} (sdk ${Build.VERSION.SDK_INT})")
        // Heap figures are whole megabytes, truncated.
        append(", maxHeap=${rt.maxMemory() / (1024 * 1024)}MB")
        append(", freeHeap=${rt.freeMemory() / (1024 * 1024)}MB")
    }

    /**
     * The external dir is null when shared storage is unavailable, so the internal files dir is
     * used instead.
     */
    fun logFile(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, FILE_NAME)

    /** Best-effort append; never throws. */
    fun write(context: Context, where: String, t: Throwable) {
        try {
            // Locale.US keeps the digits ASCII whatever the device locale.
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            logFile(context).appendText(
                "===== $stamp  ($where) =====\n" +
                    "${deviceInfo()}\n" +
                    "${stack(t)}\n\n",
            )
        } catch (_: Throwable) { /* ignore logging failures */ }
    }

    /** A short, legible summary instead of a raw stack trace. */
    fun shortLine(t: Throwable): String {
        // Prefers the first frame in this app's own code, so the line points at the app's call
        // site rather than library internals.
        val frame = t.stackTrace.firstOrNull { it.className.startsWith("com.ralnotro") }
            ?: t.stackTrace.firstOrNull()
        val cause = t.cause?.let { "\ncause: ${it.javaClass.simpleName}: ${it.message}" } ?: ""
        return "${t.javaClass.simpleName}: ${t.message ?: "(no message)"}\nat $frame$cause"
    }
}
