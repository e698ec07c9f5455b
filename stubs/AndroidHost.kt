/*
 * Unlike Android, consent is answered on the host's next poll instead of by the user, and a
 * service is created and started only when runUntil steps. One that called stopSelf is destroyed
 * on a later step rather than by the system. The network is reported with only a VPN transport, or
 * with none, following WarpManager.isConnected.
 */
package com.zensaria.stubs

import android.app.Activity
import android.app.Service
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Looper
import com.zensaria.tvrelay.WarpManager
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/**
 * Stand-in for the Android system's part that Robolectric leaves undone, for the tests and the start:
 * it answers the VPN consent dialog ([grantConsent]), creates each service that the app starts and
 * destroys each that is stopped, and reports a VPN network while the WARP tunnel is up.
 */
class AndroidHost(private val activity: Activity? = null) {
    private val app = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    var grantConsent = true

    /** Runs the main looper and the system's part until [done] holds; false after [timeoutMs]. */
    fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The app's clock moves with this one, so that its delayed work runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            step()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /**
     * Runs [block] on a thread of its own, as the app's background work, while the system's part goes on;
     * a TimeoutException when it hasn't ended within 30 s.
     */
    fun <T> call(block: () -> T): T {
        val result = CompletableFuture.supplyAsync(block)
        runUntil(30_000) { result.isDone }
        return try {
            result.get(0, TimeUnit.MILLISECONDS)
        } catch (e: ExecutionException) {
            throw e.cause!!
        }
    }

    fun service(cls: Class<out Service>): ServiceController<out Service>? = services[cls.name]

    /** Destroys the services still running, as when the system ends the app. */
    fun shutdown() {
        services.values.forEach { it.destroy() }
        services.clear()
    }

    private fun step() {
        val shadowActivity = activity?.let { shadowOf(it) }
        val consent = VpnService.prepare(app)
        val request = shadowActivity?.nextStartedActivityForResult
        // Only the VPN consent dialog is answered; other requests, such as permissions, stay open.
        if (consent != null && request != null && request.intent.filterEquals(consent)) {
            if (grantConsent) ShadowVpnService.setPrepareResult(null)
            shadowActivity.receiveResult(request.intent, if (grantConsent) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        val shadowApp = shadowOf(app)
        generateSequence { shadowApp.nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        val stopped = generateSequence { shadowApp.nextStoppedService }.map { it.component!!.className }.toSet()
        services.entries.removeAll { (name, controller) ->
            (name in stopped || shadowOf(controller.get()).isStoppedBySelf).also { if (it) controller.destroy() }
        }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (WarpManager.isConnected) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }
}
