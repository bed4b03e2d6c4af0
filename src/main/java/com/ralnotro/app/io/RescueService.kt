/*
 * Runs as a foreground service while RescueEngine works. Each start command posts a notification
 * at once, and only the first start also holds a partial wake lock and collects RescueEngine.live,
 * rewriting the notification with the engine's phase and counts. Once the engine stops after
 * having run, or already holds a result or error, the service removes the notification and stops
 * itself. onDestroy then releases the lock and cancels the collecting coroutine.
 */
package com.ralnotro.app.io

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import com.ralnotro.app.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the rescue running and mirrors the engine's
 * live progress into an ongoing notification until the run finishes.
 */
class RescueService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and with no dispatcher
     * given, launched work runs on Dispatchers.Default; onDestroy cancels it all.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Guards against repeated start commands launching a second collector or taking a second wake
     * lock.
     */
    private var started = false
    // Set once the engine has reported running; the service only stops after
    // that, or when a result or error is already present.
    private var sawRunning = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command, repeats included, because a service started with
        // startForegroundService must call startForeground promptly; total 0 gives an
        // indeterminate bar.
        startForegroundNow(buildNotification("Preparing your memories", 0, 0))
        if (!started) {
            started = true
            acquireWakeLock()
            scope.launch {
                RescueEngine.live.collect { live ->
                    if (live.running) {
                        sawRunning = true
                        val p = live.progress
                        updateNotification(p?.phase ?: "Rescuing your memories", p?.done ?: 0, p?.total ?: 0)
                    } else if (sawRunning || live.result != null || live.error != null) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
        }
        // If the process is killed, the system does not recreate the service on its own.
        return START_NOT_STICKY
    }

    private fun startForegroundNow(n: Notification) {
        // The overload taking a foreground service type exists from API 29; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTI_ID, n)
        }
    }

    private fun acquireWakeLock() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Not reference counted, so the single release in onDestroy frees it; the timeout of
        // 6*60*60*1000 ms (six hours) caps how long it can stay held.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralnotro:rescue").apply {
            setReferenceCounted(false)
            acquire(6 * 60 * 60 * 1000L)
        }
    }

    private fun channelId(): String {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only when missing, and the same "rescue" id is returned either
        // way.
        if (nm.getNotificationChannel("rescue") == null) {
            val ch = NotificationChannel("rescue", "Rescuing memories", NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
        return "rescue"
    }

    @Suppress("DEPRECATION")
    private fun buildNotification(text: String, done: Int, total: Int): Notification {
        // Tapping the notification opens MainActivity; the fixed request code plus
        // FLAG_UPDATE_CURRENT reuse one PendingIntent across every rebuild.
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val b = Notification.Builder(this, channelId())
            .setContentTitle("RalnoTro")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setContentIntent(pi)
        // Clamps done so the bar never overshoots, e.g. done 12 of total 10 shows 10/10; total 0
        // or less shows an indeterminate bar instead.
        if (total > 0) b.setProgress(total, done.coerceIn(0, total), false)
        else b.setProgress(0, 0, true)
        return b.build()
    }

    private fun updateNotification(text: String, done: Int, total: Int) {
        // Posting under the same NOTI_ID replaces the foreground notification in place rather than
        // adding another.
        getSystemService(NotificationManager::class.java)
            .notify(NOTI_ID, buildNotification(text, done, total))
    }

    override fun onDestroy() {
        // isHeld is checked because the timeout may already have released the lock.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTI_ID = 4711
        fun start(context: Context) {
            context.startForegroundService(Intent(context, RescueService::class.java))
        }
    }
}
