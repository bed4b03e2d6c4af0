package com.ralnotro.app.ui

import android.app.Activity
import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralnotro.app.billing.BillingManager
import com.ralnotro.app.billing.LicenseManager
import com.ralnotro.app.io.CrashLog
import com.ralnotro.app.io.RescueEngine
import com.ralnotro.app.io.RescueOptions
import com.ralnotro.app.io.RescueService
import com.ralnotro.app.io.RescueSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RescueViewModel(app: Application) : AndroidViewModel(app) {
    private val license = LicenseManager(app.applicationContext)

    // No billing manager in this build; the purchase hooks below are null-safe.
    private val billing: BillingManager? = null

    // The session belongs to the app-wide RescueEngine.
    private val session: RescueSession get() = RescueEngine.session

    private val _ui = MutableStateFlow(RescueUi())
    val ui: StateFlow<RescueUi> = _ui.asStateFlow()

    init {
        // Mirror the purchase state and the price text into the UI state.
        billing?.let { b ->
            viewModelScope.launch {
                b.isFullVersion.collect { owned ->
                    _ui.value = _ui.value.copy(fullVersion = owned)
                }
            }
            viewModelScope.launch {
                b.priceText.collect { price ->
                    _ui.value = _ui.value.copy(priceText = price)
                }
            }
        }

        // Refresh the stored license in the background.
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { license.refresh() }
            // A successful refresh can only turn the full version on. A failed refresh leaves the
            // current value alone.
            if (ok) _ui.value = _ui.value.copy(fullVersion = true)
        }
        // Follow the shared engine state: a running or finished rescue shows the progress step.
        viewModelScope.launch {
            // Only a running, finished or failed engine state moves the UI to the progress step.
            // An idle state is ignored, so the engine state left after reset does not pull the
            // wizard back to step 3.
            RescueEngine.live.collect { live ->
                if (live.running || live.result != null || live.error != null) {
                    // A finished rescue changes the history count, so the free-use counter is
                    // re-read.
                    if (live.result != null) refreshFreeUsed()
                    _ui.value = _ui.value.copy(
                        step = 3,
                        busy = live.running,
                        progress = live.progress,
                        result = live.result, error = live.error
                    )
                }
            }
        }
    }

    fun onFolderPicked(uri: Uri, label: String) {
        // A new folder drops the previous summary and error before rescanning.
        _ui.value = _ui.value.copy(pickedUri = uri, label = label, summary = null, error = null)
        startScan()
    }

    private fun refreshFreeUsed() {
        viewModelScope.launch {
            val used = withContext(Dispatchers.IO) { session.historyCount() }
            _ui.value = _ui.value.copy(freeUsed = used)
        }
    }

    fun setOptions(options: RescueOptions) {
        _ui.value = _ui.value.copy(options = options)
    }

    fun back() {
        val s = _ui.value
        // Back works only from steps 1 and 2, so step 0 has nowhere to go and the progress step
        // cannot be left this way.
        if (s.step in 1..2 && !s.busy) _ui.value = s.copy(step = s.step - 1, error = null)
    }

    fun startScan() {
        val uri = _ui.value.pickedUri ?: return
        _ui.value = _ui.value.copy(busy = true, status = "Scanning", error = null)
        viewModelScope.launch {
            try {
                val summary = withContext(Dispatchers.IO) {
                    // The status callback runs on the IO dispatcher; update() retries if the main
                    // thread changed the state meanwhile, so that change is not overwritten.
                    session.scan(uri) { s -> _ui.update { it.copy(status = s) } }
                }
                // A scan that finds nothing stays on step 0 with an explanation instead of
                // advancing to the summary.
                if (summary.total == 0) {
                    _ui.value = _ui.value.copy(
                        busy = false,
                        error = "We couldn't find any Snapchat memories in that folder. Pick the folder that holds the .zip file(s) Snapchat sent you (no need to unzip them).",
                    )
                } else {
                    val used = withContext(Dispatchers.IO) { session.historyCount() }
                    _ui.value = _ui.value.copy(step = 1, busy = false, summary = summary, freeUsed = used)
                }
            } catch (e: CancellationException) {
                // Coroutine cancellation must propagate rather than reach the generic handler
                // below; on the JVM the coroutine CancellationException is this same class, so
                // this catch sees it.
                throw e
            } catch (t: Throwable) {
                CrashLog.write(getApplication(), "startScan", t)
                _ui.value = _ui.value.copy(
                    busy = false,
                    error = (t.message ?: "Couldn't read that folder") + "\n\n" + CrashLog.shortLine(t),
                )
            }
        }
    }

    fun toOptions() {
        _ui.value = _ui.value.copy(step = 2)
    }

    /** Jump to a wizard step. Step 0 is always reachable; steps 1 and 2 only once a scan summary
     *  exists and outside the progress step. Nothing moves while busy. */
    fun goTo(step: Int) {
        val s = _ui.value
        if (s.busy || step == s.step) return
        // Step 3 is never reachable from here; only starting a rescue or the engine state leads
        // there.
        val canReach = step == 0 || (step in 1..2 && s.summary != null && s.step < 3)
        if (canReach) _ui.value = s.copy(step = step, error = null)
    }

    fun startRescue() {
        val uri = _ui.value.pickedUri ?: return
        // Pass the current full-version state along with the chosen options.
        val opts = _ui.value.options.copy(licensed = _ui.value.fullVersion)
        // Progress, result and error from an earlier run are cleared before the engine starts.
        _ui.value = _ui.value.copy(step = 3, busy = true, progress = null, result = null, error = null)
        RescueEngine.start(uri, opts, needScan = false)
        RescueService.start(getApplication())
    }

    /** Start the rescue again, scanning first if needed, covering the remaining files. */
    fun finishRemaining() {
        val uri = _ui.value.pickedUri ?: return
        val opts = _ui.value.options.copy(licensed = _ui.value.fullVersion)
        _ui.value = _ui.value.copy(step = 3, busy = true, progress = null, result = null, error = null)
        RescueEngine.start(uri, opts, needScan = true)
        RescueService.start(getApplication())
    }

    /**
     * Launch the purchase flow. Does nothing when there is no billing manager.
     */
    fun purchase(activity: Activity) {
        billing?.launchPurchase(activity)
    }

    /**
     * Restore previous purchases. Does nothing when there is no billing manager.
     */
    fun restorePurchases() {
        billing?.restorePurchases()
    }

    fun activateLicense(key: String) {
        if (license == null) return
        _ui.value = _ui.value.copy(activating = true, message = null)
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { license.activate(key) }
            _ui.value = _ui.value.copy(
                activating = false,
                fullVersion = _ui.value.fullVersion || r.ok,
                message = r.message,
            )
        }
    }

    fun reset() {
        // The running rescue is cancelled before the session cleanup and the engine state clear.
        RescueEngine.cancel()
        session.cleanup()
        RescueEngine.clear()
        // Keep freeUsed + fullVersion.
        _ui.value = _ui.value.copy(
            step = 0, pickedUri = null, label = "", busy = false, status = "", summary = null,
            progress = null, result = null, error = null,
        )
    }

    fun clearHistory() {
        session.clearHistory()
    }
}
