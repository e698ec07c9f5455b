/*
 * Tests WarpManager's connect and disconnect and WarpRegistration's account handling against the
 * WarpApiStub on loopback, with no activity. VPN consent is granted up front, so connect needs
 * nothing to be answered. host.call runs connect or disconnect on its own thread while AndroidHost
 * creates the services the app starts, because connect waits on them. WarpManager's state is
 * static, so tearDown brings the tunnel down before the host and API stub close.
 */
package com.zensaria.tvrelay

import android.content.Context
import com.wireguard.android.backend.Tunnel
import com.zensaria.stubs.AndroidHost
import com.zensaria.stubs.WarpApiStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class WarpTest {
    private val api = WarpApiStub()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * With no activity, the host answers no consent dialog; setUp grants consent instead.
     */
    private val host = AndroidHost()

    @Before
    fun setUp() {
        WarpRegistration.apiBase = api.url
        // A null prepare result makes VpnService.prepare report that consent is already given.
        ShadowVpnService.setPrepareResult(null) // consent given
    }

    @After
    fun tearDown() {
        host.call { WarpManager.disconnect(context) }
        host.shutdown()
        api.close()
    }

    /**
     * The peer is the first entry of config.peers in a registration answer.
     */
    private fun peer(answer: JSONObject) = answer.getJSONObject("config").getJSONArray("peers").getJSONObject(0)

    @Test
    fun connectRegistersOnceAndBringsTheTunnelUpThenDisconnectBringsItDown() {
        // connect returns only once the tunnel is up, so the state can be asserted straight after.
        host.call { WarpManager.connect(context) }
        assertEquals(Tunnel.State.UP, WarpManager.state)
        assertTrue(WarpManager.isConnected)
        assertEquals(1, api.registrations)
        assertNotNull(WarpRegistration.loadSaved(context))

        // The second connect reuses the saved account, so the registration count stays at 1.
        host.call { WarpManager.connect(context) }
        assertEquals(1, api.registrations)

        host.call { WarpManager.disconnect(context) }
        assertEquals(Tunnel.State.DOWN, WarpManager.state)
        assertFalse(WarpManager.isConnected)
    }

    @Test
    fun refusedRegistrationLeavesTheTunnelDown() {
        api.failWith = 503
        // host.call rethrows the cause of the failed future, so the app's own
        // IllegalStateException arrives here unwrapped.
        val e = assertThrows(IllegalStateException::class.java) { host.call { WarpManager.connect(context) } }
        assertTrue(e.message!!.startsWith("Enregistrement WARP échoué: HTTP 503 "))
        // lastError holds the exception's simple class name, then ": ", then the message.
        assertEquals("IllegalStateException: ${e.message}", WarpManager.lastError)
        assertEquals(Tunnel.State.DOWN, WarpManager.state)
    }

    @Test
    fun invalidPeerKeyClearsTheSavedAccountSoTheNextConnectRegistersAgain() {
        // The answer is otherwise valid, but its peer key cannot be parsed as a WireGuard key.
        api.edit = { peer(it).put("public_key", "not-a-key") }
        val e = assertThrows(IllegalStateException::class.java) { host.call { WarpManager.connect(context) } }
        assertTrue(e.message!!.startsWith("Config WireGuard invalide — "))
        assertNull(WarpRegistration.loadSaved(context))

        api.edit = {}
        host.call { WarpManager.connect(context) }
        // The failed connect cleared the saved account, so this connect registers again, which
        // makes 2 registrations.
        assertEquals(2, api.registrations)
        assertEquals(Tunnel.State.UP, WarpManager.state)
    }

    @Test
    fun registrationEndpointRules() {
        // registerNew is called on the test thread because it brings no tunnel up; only the
        // parsing of the endpoint is checked.
        fun endpoint(edit: (JSONObject) -> Unit): String {
            api.edit = { edit(peer(it).getJSONObject("endpoint")) }
            return WarpRegistration.registerNew(context).peerEndpoint
        }
        assertEquals("engage.example:500", endpoint { it.put("host", "engage.example:1701").put("ports", JSONArray().put(500).put(2408)) })
        assertEquals("127.0.0.1:2408", endpoint { it.remove("host"); it.remove("ports") })
        assertEquals("127.0.0.1:4500", endpoint { it.put("host", JSONObject.NULL).put("ports", JSONArray().put(4500)) })
        assertEquals("peer.example:2408", endpoint { it.put("host", "peer.example").put("ports", JSONArray()) })
    }

    @Test
    fun loadSavedNeedsAllFiveKeys() {
        // registerNew also saves the account, since loadSaved then returns an equal one.
        val account = WarpRegistration.registerNew(context)
        assertEquals(account, WarpRegistration.loadSaved(context))
        // commit writes synchronously, so loadSaved already sees the endpoint key gone.
        context.getSharedPreferences("warp_account", Context.MODE_PRIVATE).edit().remove("endpoint").commit()
        assertNull(WarpRegistration.loadSaved(context))
    }
}
