/*
 * Activates and re-checks a licence key by POSTing JSON to a licence server, and keeps the outcome
 * in private shared preferences. Both activate() and refresh() send the key with a per-install id
 * through post() and decode the reply. A positive reply stores the key, the activated flag and a
 * validation timestamp. refresh() needs a prior successful activate(), since it reads that stored
 * flag and key. When no usable reply arrives, it falls back to a grace window measured from the
 * last successful validation.
 */
package com.ralnotro.app.billing

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Licence activation against the licence server. Holds the activated state locally.
 *
 * Network calls block, so call these from a background thread.
 */
class LicenseManager(context: Context) {

    private val prefs = context.getSharedPreferences("ralnotro_license", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    /** Stable per-install id so a licence can be matched as this "device". */
    private val instanceId: String
        get() = prefs.getString("instance", null) ?: run {
            // The id is created on the first read and saved, so later reads return the same id;
            // apply() writes asynchronously.
            val id = UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString("instance", id).apply()
            id
        }

    val isActivated: Boolean get() = prefs.getBoolean(KEY_ACTIVATED, false)
    private val storedKey: String? get() = prefs.getString(KEY_LICENSE, null)
    private val lastValidated: Long get() = prefs.getLong(KEY_LAST_VALIDATED, 0L)
    /**
     * A stored 0 means never validated. With the 14-day window, a validation 13 days ago gives
     * true and one 15 days ago gives false.
     */
    private val withinGrace: Boolean
        get() = lastValidated > 0 &&
            System.currentTimeMillis() - lastValidated <= OFFLINE_GRACE_MS

    data class Result(val ok: Boolean, val message: String)

    /** Activate a licensed key on this device. */
    fun activate(key: String): Result {
        val trimmed = key.trim()
        if (trimmed.isEmpty()) return Result(false, "Please enter your licence key.")
        /**
         * Network failures and JSON decode errors both end here, so a malformed reply is reported
         * the same way as an unreachable server.
         */
        val resp = try {
            val raw = post("/activate", Req(trimmed, instanceId))
            raw?.let { json.decodeFromString<ActivateResp>(it) }
        } catch (e: Exception) {
            return Result(false, "Couldn't reach the licence server. Check your connection.")
        }
        /**
         * resp is null only when post() returned no body at all.
         */
        if (resp == null) return Result(false, "Unexpected response. Please try again.")
        if (!resp.activated) return Result(false, resp.error ?: "That licence key was rejected.")

        prefs.edit()
            .putString(KEY_LICENSE, trimmed)
            .putBoolean(KEY_ACTIVATED, true)
            .putLong(KEY_LAST_VALIDATED, System.currentTimeMillis())
            .apply()
        return Result(true, "Licence activated. Thank you! Unlimited unlocked.")
    }

    /**
     * Re-check a stored licence against the server. Returns true if the licence should be treated as active.
     * If offline, trusts the previous state within a grace window.
     */
    fun refresh(): Boolean {
        if (!isActivated) return false
        val key = storedKey ?: return false
        val resp = try {
            val raw = post("/validate", Req(key, instanceId))
            raw?.let { json.decodeFromString<ValidateResp>(it) }
        } catch (e: Exception) {
            // A connection failure, a decode error or an empty body all fall back to the grace
            // window rather than clearing the activation.
            return withinGrace
        } ?: return withinGrace

        // Only a reply that decodes with valid false clears the activated flag; the stored key and
        // timestamp are kept.
        return if (resp.valid) {
            prefs.edit().putLong(KEY_LAST_VALIDATED, System.currentTimeMillis()).apply()
            true
        } else {
            prefs.edit().putBoolean(KEY_ACTIVATED, false).apply()
            false
        }
    }

    private fun post(path: String, body: Req): String? {
        // A JVM system property, when set, replaces BASE_URL as the server root.
        val url = URL(System.getProperty("ralnotro.license.url", BASE_URL) + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(json.encodeToString(body).toByteArray()) }
            val code = conn.responseCode
            // Non-2xx replies are read from the error stream, so a server rejection body still
            // gets decoded; a null error stream makes post() return null.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            return stream?.bufferedReader()?.use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    @Serializable
    private data class Req(val key: String, val instance: String)

    /**
     * Missing fields take these defaults, so a reply without "activated" counts as a rejection.
     */
    @Serializable
    private data class ActivateResp(
        val activated: Boolean = false,
        val error: String? = null,
        val customer_name: String? = null
    )

    @Serializable
    private data class ValidateResp(val valid: Boolean = false)

    companion object {
        private const val BASE_URL = "https://licensing.example"

        // 14 days grace for offline use before re-checking is required.
        private const val OFFLINE_GRACE_MS = 14L * 24 * 60 * 60 * 1000

        /**
         * These are the preference names the stored state lives under; renaming them makes
         * existing installs look unactivated.
         */
        private const val KEY_LICENSE = "key"
        private const val KEY_ACTIVATED = "activated"
        private const val KEY_LAST_VALIDATED = "last_validated"
    }
}
