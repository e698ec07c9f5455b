/*
 * Robolectric tests that drive MainActivity's buttons and read its text views to check the whole
 * start and stop cycle of the relay and of WARP. setUp points the app's static DNS and
 * registration settings at loopback stubs and then builds the activity. AndroidHost, given the
 * activity, answers the VPN consent dialog and runs the services the app starts. Relay and WARP
 * work happens off the test thread, so each check polls with runUntil instead of asserting at
 * once. tearDown first brings WARP down, then ends services and the activity, and closes the stubs
 * last.
 */
package com.zensaria.tvrelay

import android.view.View
import android.widget.TextView
import com.wireguard.android.backend.Tunnel
import com.zensaria.stubs.AndroidHost
import com.zensaria.stubs.DohStub
import com.zensaria.stubs.WarpApiStub
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val doh = DohStub()
    private val api = WarpApiStub()
    private val upstream = Upstream()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var host: AndroidHost

    @Before
    fun setUp() {
        // These settings are static and outlive a test, so each setUp sets them again before the
        // activity exists.
        CloudflareDns.dohUrl = doh.url
        WarpRegistration.apiBase = api.url
        RelayHttpServer.allowLocalTargets = true
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        host = AndroidHost(controller.get())
    }

    @After
    fun tearDown() {
        // WARP state is static, so a tunnel left up would leak into the next test. Disconnecting
        // through host.call lets the host keep stepping while disconnect waits on its own thread.
        host.call { WarpManager.disconnect(controller.get()) }
        host.shutdown()
        controller.pause().stop().destroy()
        // The stubs close only after the app has stopped using them.
        listOf(doh, api, upstream).forEach { it.close() }
    }

    private fun view(id: Int): TextView = controller.get().findViewById(id)

    private fun text(id: Int) = view(id).text.toString()

    private fun startRelay() {
        view(R.id.toggleButton).performClick()
        // The click runs consent, registration and the service start asynchronously, so this waits
        // for the status text, for 10 s at most.
        assertTrue(host.runUntil { text(R.id.statusText) == "Relais actif" })
    }

    @Test
    fun opensStopped() {
        assertEquals("Relais arrêté", text(R.id.statusText))
        assertEquals("Démarrer le relais", text(R.id.toggleButton))
        assertEquals("WARP : inactif (démarre le relais pour se connecter)", text(R.id.warpStatusText))
        assertEquals(View.GONE, view(R.id.disconnectWarpButton).visibility)
    }

    @Test
    fun startRelaysRequestsThenStopEndsRelayAndWarp() {
        startRelay()
        // One registration only; the account is saved, and WarpTest shows that a second connect
        // reuses it.
        assertEquals(1, api.registrations)
        assertEquals("WARP : connecté", text(R.id.warpStatusText))
        assertEquals("Arrêter le relais", text(R.id.toggleButton))
        assertTrue(text(R.id.addressText).endsWith(" : 8777"))

        // addQueryParameter percent-encodes the target, so its own path and query reach the relay
        // intact as the url parameter.
        val url = "http://127.0.0.1:8777/".toHttpUrl().newBuilder().addQueryParameter("url", upstream.url("/a")).build()
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code) }
        // The counter text is updated asynchronously after the response, so it is polled rather
        // than read at once.
        assertTrue(host.runUntil { text(R.id.counterText).startsWith("1 requête(s) — HTTP 200 en ") })

        view(R.id.toggleButton).performClick()
        // Stopping must end both the WARP tunnel and the relay server, not just change the label.
        assertTrue(host.runUntil {
            WarpManager.state == Tunnel.State.DOWN && RelayService.server == null && text(R.id.statusText) == "Relais arrêté"
        })
    }

    @Test
    fun refusedConsentStartsNothing() {
        host.grantConsent = false
        view(R.id.toggleButton).performClick()
        // A refused consent must stop everything before registration: no service, no call to the
        // API, and the button usable again.
        assertTrue(host.runUntil { text(R.id.warpStatusText) == "WARP : échec — Permission VPN refusée" })
        assertNull(host.service(RelayService::class.java))
        assertEquals(0, api.registrations)
        assertTrue(view(R.id.toggleButton).isEnabled)
    }

    @Test
    fun failedRegistrationStartsNoRelay() {
        api.failWith = 500
        view(R.id.toggleButton).performClick()
        assertTrue(host.runUntil {
            // The text embeds WarpManager's error as "<exception class>: <message>", the same form
            // WarpTest checks on lastError.
            text(R.id.warpStatusText).startsWith("WARP : échec — IllegalStateException: Enregistrement WARP échoué: HTTP 500")
        })
        assertNull(host.service(RelayService::class.java))
        assertNull(RelayService.server)
    }

    @Test
    fun disconnectButtonShowsWhileVpnIsUpAndBringsWarpDown() {
        startRelay()
        // The button is polled because its visibility changes only after WARP comes up
        // asynchronously.
        assertTrue(host.runUntil { view(R.id.disconnectWarpButton).visibility == View.VISIBLE })
        view(R.id.disconnectWarpButton).performClick()
        assertTrue(host.runUntil {
            WarpManager.state == Tunnel.State.DOWN && view(R.id.disconnectWarpButton).visibility == View.GONE
        })
    }
}
