/*
 * Keeps a RelayHttpServer running on port 8777 as a foreground service, holding a partial wake
 * lock and a high-performance Wi-Fi lock while it runs. A main-looper handler drives two loops.
 * The first is an idle check every two minutes that stops the service after ten minutes without
 * relay activity and renews the wake lock in three-minute slices. The second refreshes the
 * notification every ten seconds with the request count and the time since the last activity.
 * Server callbacks run on NanoHTTPD threads and write volatile fields. The server and counters
 * live in the companion for other code to read, and onDestroy resets them.
 */
package com.zensaria.tvrelay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import fi.iki.elonen.NanoHTTPD

class RelayService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private val idleHandler = Handler(Looper.getMainLooper())

    /**
     * Volatile because onActivity writes it from server threads while the handler reads it on the
     * main thread.
     */
    @Volatile
    private var lastActivityAtMs = System.currentTimeMillis()

    private val idleCheckRunnable = object : Runnable {
        override fun run() {
            // If the last activity was at t=0, a check at 600001 ms stops the service. Because
            // checks run every two minutes, the stop lands between 10 and 12 minutes after the
            // last activity.
            if (System.currentTimeMillis() - lastActivityAtMs > IDLE_TIMEOUT_MS) {
                stopSelf()
                return
            }
            // Garantit qu'un wake lock valide existe toujours, même si celui acquis au démarrage vient d'expirer.
            wakeLock?.acquire(WAKELOCK_SLICE_MS)
            // The three-minute slice outlasts the two-minute interval, so renewal happens before
            // expiry; since the lock is not reference-counted, repeated acquires do not stack.
            idleHandler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    private val notificationTickRunnable = object : Runnable {
        override fun run() {
            getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification())
            idleHandler.postDelayed(this, NOTIFICATION_TICK_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Every start command resets the idle clock and reschedules both loops, removing pending posts
     * first so repeated starts never run duplicate loops. The server is created only while the
     * companion holds none.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, buildNotification())
        lastActivityAtMs = System.currentTimeMillis()
        acquireLocks()
        idleHandler.removeCallbacks(idleCheckRunnable)
        idleHandler.postDelayed(idleCheckRunnable, CHECK_INTERVAL_MS)
        idleHandler.removeCallbacks(notificationTickRunnable)
        idleHandler.postDelayed(notificationTickRunnable, NOTIFICATION_TICK_MS)

        if (server == null) {
            val newServer = RelayHttpServer(
                DEFAULT_PORT,
                onForwarded = { url, statusCode, durationMs ->
                    requestCount++
                    val status = if (statusCode == -1) "ÉCHEC" else "HTTP $statusCode"
                    lastRequestInfo = "$status en ${durationMs}ms — ${shorten(url)}"
                },
                onActivity = { lastActivityAtMs = System.currentTimeMillis() }
            )
            try {
                newServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
                server = newServer
            } catch (e: Exception) {
                lastRequestInfo = "Échec démarrage: ${e.message}"
                // A start failure, for example when the port is already bound, stores the message
                // and stops the service.
                stopSelf()
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY
    }

    /**
     * Each lock is created only when its field is null, so repeated start commands reuse the same
     * locks.
     */
    private fun acquireLocks() {
        if (wakeLock == null) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZensaRia:TvRelayWakeLock").apply {
                setReferenceCounted(false)
                acquire(WAKELOCK_SLICE_MS)
            }
        }
        if (wifiLock == null) {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ZensaRia:TvRelayWifiLock").apply {
                setReferenceCounted(false)
                acquire()
            }
        }
    }

    private fun releaseLocks() {
        wakeLock?.let { if (it.isHeld) it.release() }
        // Nulling the fields lets acquireLocks create fresh locks if the service is started again.
        wakeLock = null
        wifiLock?.let { if (it.isHeld) it.release() }
        wifiLock = null
    }

    override fun onDestroy() {
        // The loops are removed first so that no tick can touch the notification or locks after
        // teardown.
        idleHandler.removeCallbacks(idleCheckRunnable)
        idleHandler.removeCallbacks(notificationTickRunnable)
        releaseLocks()
        server?.stop()
        server = null
        requestCount = 0
        lastRequestInfo = ""
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(CHANNEL_ID, "Relais TV", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        // For example, 125 idle seconds shows as "2min" because of integer division, and a count
        // of 0 always shows the waiting text whatever the idle time.
        val idleSeconds = (System.currentTimeMillis() - lastActivityAtMs) / 1000
        val activity = when {
            requestCount == 0 -> "en attente de la TV"
            idleSeconds < 60 -> "actif il y a ${idleSeconds}s"
            else -> "actif il y a ${idleSeconds / 60}min"
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Relais TV — $requestCount requête(s)")
            .setContentText("Port $DEFAULT_PORT — $activity")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build()
    }

    /**
     * A 100-character URL becomes its first 70 characters followed by an ellipsis.
     */
    private fun shorten(url: String) = if (url.length > 70) url.take(70) + "…" else url

    companion object {
        const val DEFAULT_PORT = 8777
        const val CHANNEL_ID = "tv_relay_channel"
        const val NOTIFICATION_ID = 1

        private const val IDLE_TIMEOUT_MS = 10 * 60 * 1000L
        private const val CHECK_INTERVAL_MS = 2 * 60 * 1000L
        private const val WAKELOCK_SLICE_MS = 3 * 60 * 1000L
        private const val NOTIFICATION_TICK_MS = 10 * 1000L

        /**
         * Shared across the app with private setters, so only this service starts, replaces or
         * clears the server and counters.
         */
        @Volatile
        var server: RelayHttpServer? = null
            private set

        @Volatile
        var requestCount = 0
            private set

        @Volatile
        var lastRequestInfo: String = ""
            private set
    }
}
