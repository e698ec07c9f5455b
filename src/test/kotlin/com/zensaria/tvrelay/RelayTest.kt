/*
 * Tests the relay HTTP server that RelayService runs on port 8777, and CloudflareDns, over real
 * loopback sockets. A real OkHttpClient sends each request to the relay, which resolves the target
 * through DohStub and fetches it from Upstream, so the stub counters and Upstream's last request
 * show what the relay forwarded. The service is driven directly by a ServiceController, with no
 * AndroidHost, so its delayed work runs only when the test moves the main looper's clock.
 * RelayService keeps its counters and server in static fields, which the last test shows are reset
 * on destroy.
 */
package com.zensaria.tvrelay

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.zensaria.stubs.DohStub
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.Base64
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val upstream = Upstream()
    private val doh = DohStub()
    private val client = OkHttpClient()
    private lateinit var service: ServiceController<RelayService>

    @Before
    fun setUp() {
        CloudflareDns.dohUrl = doh.url
        RelayHttpServer.allowLocalTargets = true
        // startCommand(0, 1) passes flags 0 and start id 1, as a single start by the system would.
        service = Robolectric.buildService(RelayService::class.java).create().startCommand(0, 1)
    }

    @After
    fun tearDown() {
        service.destroy()
        upstream.close()
        doh.close()
    }

    /**
     * call sends a raw path to the relay, for the routes that are not built from a url parameter.
     */
    private fun call(path: String, build: Request.Builder.() -> Unit = {}): Response =
        client.newCall(Request.Builder().url("http://127.0.0.1:8777$path").apply(build).build()).execute()

    private fun relay(target: String, build: Request.Builder.() -> Unit = {}): Response {
        val url = "http://127.0.0.1:8777/".toHttpUrl().newBuilder().addQueryParameter("url", target).build()
        return client.newCall(Request.Builder().url(url).apply(build).build()).execute()
    }

    /**
     * Binds an ephemeral port and closes it at once, so a connection to that port is normally
     * refused.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    /**
     * idleFor moves Robolectric's main-looper clock and runs every task that falls due in that
     * span, such as the service's timers.
     */
    private fun advanceClock(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun forwardsGetNamedByUrlParameter() {
        val target = upstream.url("/page?id=7")
        relay(target) {
            // The three headers show the relay's header rules: X-Tv passes unchanged, while
            // Accept-Encoding and Connection are replaced (see the checks below).
            header("X-Tv", "salon")
            header("Accept-Encoding", "br")
            header("Connection", "close")
        }.use {
            assertEquals(200, it.code)
            assertEquals("hello", it.body!!.string())
            assertEquals("text/plain", it.header("Content-Type"))
            assertEquals("*", it.header("Access-Control-Allow-Origin"))
            assertEquals("GET, HEAD, OPTIONS", it.header("Access-Control-Allow-Methods"))
            assertEquals("*", it.header("Access-Control-Allow-Headers"))
        }
        assertEquals("GET /page?id=7", upstream.lastRequest)
        assertEquals("salon", upstream.lastHeaders["x-tv"])
        assertEquals(target.toHttpUrl().let { "${it.host}:${it.port}" }, upstream.lastHeaders["host"])
        assertEquals("gzip", upstream.lastHeaders["accept-encoding"])
        assertEquals("Keep-Alive", upstream.lastHeaders["connection"])
        // A single DoH query, for the target's "localhost".
        assertEquals(1, doh.queries)
        assertEquals(1, RelayService.requestCount)
        // Regex.escape is needed because the target holds "." and "?", which are regex symbols.
        assertTrue(RelayService.lastRequestInfo, RelayService.lastRequestInfo.matches(Regex("HTTP 200 en \\d+ms — ${Regex.escape(target)}")))
    }

    @Test
    fun forwardsBase64SegmentHeadRangesAndUnsizedBodies() {
        val target = upstream.url("/vid?q=~1")
        // URL-safe Base64 without padding. The file name after the segment does not change the
        // target, since Upstream still sees /vid?q=~1.
        val segment = Base64.getUrlEncoder().withoutPadding().encodeToString(target.toByteArray())
        call("/s/$segment/video.mp4").use { assertEquals("hello", it.body!!.string()) }
        assertEquals("GET /vid?q=~1", upstream.lastRequest)

        // Upstream answers bytes 1 to 2 of "hello", which is "el" with 206 and "bytes 1-2/5"; the
        // relay must pass the status and both range headers through.
        relay(target) { header("Range", "bytes=1-2") }.use {
            assertEquals(206, it.code)
            assertEquals("bytes 1-2/5", it.header("Content-Range"))
            assertEquals("bytes", it.header("Accept-Ranges"))
            assertEquals("el", it.body!!.string())
        }

        // Upstream sends /chunked with no length, and the relay must keep the chunked framing.
        relay(upstream.url("/chunked")).use {
            assertEquals("chunked", it.header("Transfer-Encoding"))
            assertEquals("hello", it.body!!.string())
        }

        // HEAD is forwarded as HEAD, not turned into GET.
        relay(target) { head() }.use { assertEquals(200, it.code) }
        assertEquals("HEAD /vid?q=~1", upstream.lastRequest)
    }

    @Test
    fun answersMissingOrBadTargetsUnreachableUpstreamsAndLocalTargets() {
        // A missing url parameter and an undecodable segment both give 400 and are not counted as
        // requests.
        call("/").use { assertEquals(400, it.code) }
        call("/s/!!!/video.mp4").use { assertEquals(400, it.code) }
        assertEquals(0, RelayService.requestCount)

        // An unreachable target gives 502 and is still counted, with "ÉCHEC en " recorded as the
        // last activity.
        relay("http://127.0.0.1:${closedPort()}/").use {
            assertEquals(502, it.code)
            assertTrue(it.body!!.string().startsWith("Erreur relais après "))
        }
        assertEquals(1, RelayService.requestCount)
        assertTrue(RelayService.lastRequestInfo.startsWith("ÉCHEC en "))

        RelayHttpServer.allowLocalTargets = false
        relay(upstream.url("/")).use {
            assertEquals(502, it.code)
            assertTrue(it.body!!.string().endsWith("cible locale refusée (127.0.0.1)"))
        }
        assertEquals("", upstream.lastRequest)
    }

    @Test
    fun cloudflareDnsResolvesThroughTheServiceAndCaches() {
        val dns = CloudflareDns()
        // Two lookups of the same name make one DoH query, so the second answer comes from
        // CloudflareDns's cache.
        assertEquals(listOf(InetAddress.getByName("127.0.0.1")), dns.lookup("localhost"))
        assertEquals(listOf(InetAddress.getByName("127.0.0.1")), dns.lookup("localhost"))
        assertEquals(1, doh.queries)
    }

    @Test
    fun cloudflareDnsFallsBackToTheSystemResolver() {
        // The service has no A record for an IPv6 literal.
        assertEquals(listOf(InetAddress.getByName("::1")), CloudflareDns().lookup("::1"))
        // The DoH query is still made and counted; its empty answer is what sends CloudflareDns to
        // the system resolver.
        assertEquals(1, doh.queries)

        // With DoH pointed at a closed port the lookup fails, and the system resolver still
        // answers with loopback addresses.
        CloudflareDns.dohUrl = "http://127.0.0.1:${closedPort()}/dns-query"
        assertTrue(CloudflareDns().lookup("localhost").all { it.isLoopbackAddress })
    }

    @Test
    fun notificationShowsRequestsAndLastActivity() {
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // Reads the title and text of the notification that the service posts under
        // NOTIFICATION_ID.
        fun shown(): Pair<String, String> = notifications.getNotification(RelayService.NOTIFICATION_ID).extras
            .let { it.getString(Notification.EXTRA_TITLE)!! to it.getCharSequence(Notification.EXTRA_TEXT).toString() }

        assertEquals("Relais TV — 0 requête(s)" to "Port 8777 — en attente de la TV", shown())
        relay(upstream.url("/")).close()
        advanceClock(Duration.ofSeconds(10))
        // The elapsed time is counted from the last request, so 10 s gives "10s" and 70 s gives
        // "1min".
        assertEquals("Relais TV — 1 requête(s)" to "Port 8777 — actif il y a 10s", shown())
        advanceClock(Duration.ofSeconds(60))
        assertEquals("Relais TV — 1 requête(s)" to "Port 8777 — actif il y a 1min", shown())
    }

    @Test
    fun stopsItselfAfterTenMinutesWithoutActivityOnly() {
        // The idle limit counts from the last request, not from the start. The request at 8 min
        // restarts it, so there is no stop at 16 min (8 min idle) and a stop at 20 min (12 min
        // idle).
        advanceClock(Duration.ofMinutes(8))
        relay(upstream.url("/")).close()
        advanceClock(Duration.ofMinutes(8))
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        advanceClock(Duration.ofMinutes(4))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun destroyStopsTheServerAndResetsCounters() {
        relay(upstream.url("/")).close()
        // destroy must clear the static server and counters. A later request throws IOException
        // because nothing listens on 8777 any more.
        service.destroy()
        assertNull(RelayService.server)
        assertEquals(0, RelayService.requestCount)
        assertEquals("", RelayService.lastRequestInfo)
        assertThrows(IOException::class.java) { relay(upstream.url("/")).close() }
    }
}
