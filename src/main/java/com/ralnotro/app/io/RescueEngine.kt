package com.ralnotro.app.io

import android.content.Context
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Process-lifetime holder for the rescue pipeline. The engine owns the [RescueSession] and runs
 * the scan + write inside an app-scoped coroutine, so leaving the screen does not cancel a run.
 * Screens just observe [live].
 */
object RescueEngine {
    data class Live(
        val running: Boolean = false,
        val progress: RescueSession.Progress? = null,
        val result: RescueSession.Result? = null,
        val error: String? = null
    )

    // Application context only, never a screen's.
    private lateinit var appContext: Context
    lateinit var session: RescueSession
        private set
    /**
     * SupervisorJob keeps one failed run from cancelling the scope, so later start() calls still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    private val _live = MutableStateFlow(Live())
    val live: StateFlow<Live> = _live.asStateFlow()

    fun init(context: Context) {
        // Repeat calls keep the first session and context.
        if (::session.isInitialized) return
        appContext = context.applicationContext
        session = RescueSession(appContext)
    }

    /**
     * Reads the job, not live.running, so the state clears once the coroutine ends, whatever live
     * holds.
     */
    val isRunning: Boolean get() = job?.isActive == true

    /**
     * Start a rescue. If [needScan] is true and nothing is extracted yet, scan first then process.
     * No-op if one is already running.
     */
    fun start(uri: Uri, options: RescueOptions, needScan: Boolean) {
        if (isRunning) return
        _live.value = Live(running = true)
        job = scope.launch {
            try {
                if (needScan && !session.hasExtracted()) {
                    // Scan callbacks carry only a message, so progress shows 0 of 0 with that
                    // text.
                    session.scan(uri) { msg ->
                        _live.value = _live.value.copy(
                            progress = RescueSession.Progress(0, 0, msg)
                        )
                    }
                }
                val res = session.process(options) { p ->
                    _live.value = _live.value.copy(progress = p)
                }
                // A fresh Live replaces the old one, dropping progress and any earlier error.
                _live.value = Live(running = false, result = res)
            } catch (ce: CancellationException) {
                _live.value = Live(running = false)   // explicit cancel — no error, just stop
                // Rethrown so the coroutine ends as cancelled rather than completing normally.
                throw ce
            } catch (t: Throwable) {
                CrashLog.write(appContext, "RescueEngine", t)
                // short one-line error instead of a stack trace
                _live.value = Live(error = "Rescue failed.\n\n${CrashLog.shortLine(t)}")
            }
        }
    }

    fun cancel() { job?.cancel() }

    /** Reset live state. The session is kept. */
    fun clear() { _live.value = Live() }
}
