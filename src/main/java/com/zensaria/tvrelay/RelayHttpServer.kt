/*
 * Runs a NanoHTTPD server that relays GET and HEAD requests to a target URL and streams the
 * upstream body back with permissive CORS headers. The target comes from a ?url= parameter or from
 * a base64url path segment. Outgoing calls resolve names through CloudflareDns and pass a network
 * interceptor that rejects loopback, wildcard, link-local and private addresses unless
 * allowLocalTargets is set. onForwarded fires once per request with the upstream status, or -1 on
 * failure, plus the elapsed time. onActivity fires before each upstream call and on every read
 * that returns data, so the owner can track idleness.
 */
package com.zensaria.tvrelay

import fi.iki.elonen.NanoHTTPD
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.Inet6Address
import java.util.Base64
import java.util.concurrent.TimeUnit

class RelayHttpServer(
    port: Int,
    private val onForwarded: (url: String, statusCode: Int, durationMs: Long) -> Unit,
    private val onActivity: () -> Unit
) : NanoHTTPD(port) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .dns(CloudflareDns())
        .addNetworkInterceptor { chain ->
            val address = chain.connection()?.route()?.socketAddress?.address
            // The check runs in a network interceptor, so it sees the address actually connected
            // to, including each redirect hop. The last clause matches IPv6 unique-local fc00::/7:
            // masking the first byte with 0xfe maps both 0xfc and 0xfd to 0xfc. The thrown
            // IOException fails the call, and serve turns it into a 502.
            if (!allowLocalTargets && address != null && (address.isLoopbackAddress || address.isAnyLocalAddress ||
                    address.isLinkLocalAddress || address.isSiteLocalAddress ||
                    (address is Inet6Address && (address.address[0].toInt() and 0xfe) == 0xfc))) {
                throw IOException("cible locale refusée (${address.hostAddress})")
            }
            chain.proceed(chain.request())
        }
        .build()

    /**
     * The ?url= parameter takes precedence over the path. The pattern needs a slash after the
     * segment, so "/s/abc/" matches but "/s/abc" does not and ends with the missing-target 400.
     */
    override fun serve(session: IHTTPSession): Response {
        var targetUrl = session.parameters["url"]?.firstOrNull()
        if (targetUrl == null) {
            val match = SEGMENT_PATTERN.find(session.uri)
            if (match != null) {
                try {
                    targetUrl = base64UrlDecode(match.groupValues[1])
                } catch (e: Exception) {
                    return newFixedLengthResponse(
                        Response.Status.BAD_REQUEST,
                        "text/plain", "Segment base64url invalide."
                    )
                }
            }
        }

        if (targetUrl == null) {
            return newFixedLengthResponse(
                Response.Status.BAD_REQUEST, "text/plain", "Cible manquante (/s/<base64url>/... ou ?url=)."
            )
        }

        // Any exception from forward, including a refused local target or a timeout, is counted
        // through onForwarded with status -1 and answered with 502 plus the exception class and
        // message.
        val start = System.currentTimeMillis()
        return try {
            forward(session, targetUrl)
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - start
            onForwarded(targetUrl, -1, duration)
            newFixedLengthResponse(
                RawStatus(502), "text/plain",
                "Erreur relais après ${duration}ms: ${e.javaClass.simpleName}: ${e.message}"
            )
        }
    }

    /**
     * Any method other than HEAD is sent upstream as a bodiless GET. Skipped headers are length,
     * hop-by-hop or encoding ones. Leaving out accept-encoding lets OkHttp negotiate gzip itself
     * and decompress transparently, and in that case the body length is reported as -1.
     */
    private fun forward(session: IHTTPSession, targetUrl: String): Response {
        val start = System.currentTimeMillis()
        val request = Request.Builder().url(targetUrl)

        val skipHeaders = setOf("host", "content-length", "connection", "accept-encoding", "transfer-encoding")
        session.headers.forEach { (name, value) ->
            if (name.lowercase() !in skipHeaders) request.header(name, value)
        }

        if (session.method == Method.HEAD) {
            request.method("HEAD", null)
        } else {
            request.method("GET", null)
        }

        onActivity()
        // The upstream body is left open and handed to NanoHTTPD, which reads it while sending
        // after forward has returned.
        val response = client.newCall(request.build()).execute()
        val responseBody = response.body
        val contentType = responseBody?.contentType()?.toString() ?: "application/octet-stream"
        val contentLength = responseBody?.contentLength() ?: -1L

        // The upstream code is passed through verbatim, so statuses such as 206 or 404 reach the
        // client unchanged.
        val status = RawStatus(response.code)

        val inputStream = responseBody?.byteStream()?.let { ActivityTrackingInputStream(it) }
        // A known length gives a fixed-length response, while -1 or a missing body gives a chunked
        // one.
        val nanoResponse = if (responseBody != null && contentLength >= 0) {
            newFixedLengthResponse(status, contentType, inputStream, contentLength)
        } else {
            newChunkedResponse(status, contentType, inputStream)
        }

        nanoResponse.addHeader("Access-Control-Allow-Origin", "*")
        nanoResponse.addHeader("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS")
        nanoResponse.addHeader("Access-Control-Allow-Headers", "*")

        // Only these two upstream headers are copied, which is what lets clients seek with range
        // requests.
        response.header("Content-Range")?.let { nanoResponse.addHeader("Content-Range", it) }
        response.header("Accept-Ranges")?.let { nanoResponse.addHeader("Accept-Ranges", it) }

        // The duration covers time until the response headers arrive, not the body transfer that
        // follows.
        val duration = System.currentTimeMillis() - start
        onForwarded(targetUrl, response.code, duration)

        return nanoResponse
    }

    /**
     * Every read that returns data reports activity, so a long stream keeps the owner from idling
     * out; end of stream and zero-length reads do not count.
     */
    private inner class ActivityTrackingInputStream(delegate: InputStream) : FilterInputStream(delegate) {
        override fun read(): Int = super.read().also { if (it != -1) onActivity() }
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) onActivity() }
    }

    companion object {
        /**
         * The group captures only the first path segment after /s/, and anything after the next
         * slash is ignored.
         */
        private val SEGMENT_PATTERN = Regex("^/s/([^/]+)/.*$")

        /** Autorise les cibles du téléphone et de ses réseaux locaux (boucle, privés) ; refusées par défaut. */
        @Volatile
        var allowLocalTargets = false

        // Convertit le base64url en base64 standard et complète le padding avant le décodage.
        fun base64UrlDecode(segment: String): String {
            val standard = segment.replace('-', '+').replace('_', '/')
            val remainder = standard.length % 4
            // For a length of 6, the remainder is 2, so two "=" are appended to reach 8. A
            // remainder of 1 gets three "=", which the decoder rejects with an exception that
            // serve maps to 400.
            val padded = if (remainder == 0) standard else standard + "=".repeat((4 - remainder) % 4)
            return String(Base64.getDecoder().decode(padded), Charsets.UTF_8)
        }
    }

    /**
     * The description is just the number, since NanoHTTPD only needs a status line here.
     */
    private class RawStatus(private val code: Int) : Response.IStatus {
        override fun getRequestStatus(): Int = code
        override fun getDescription(): String = code.toString()
    }
}
