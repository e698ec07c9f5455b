/*
 * A loopback HTTP server that plays the sites the relay fetches. It listens on an ephemeral port
 * with a single "/" context, so every path reaches one handler. The handler runs on the server's
 * own thread, which is why the fields it records are volatile for the test thread to read. Its
 * branches are tried in order: HEAD first, then a Range header, then /chunked, then the full body.
 */
package com.zensaria.tvrelay

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * A loopback HTTP server for the sites a TV asks for: it answers "hello" (text/plain), a byte range
 * with 206, /chunked without a length, and keeps the last request line and headers.
 */
class Upstream : AutoCloseable {
    /**
     * Port 0 takes a free ephemeral port, and backlog 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    @Volatile
    var lastRequest = ""

    @Volatile
    var lastHeaders = emptyMap<String, String>()

    /**
     * The URL names "localhost" rather than an address, so the relay has to resolve it and each
     * new resolution shows up as a DoH query in the tests.
     */
    fun url(path: String) = "http://localhost:${server.address.port}$path"

    init {
        server.createContext("/") { exchange ->
            lastRequest = "${exchange.requestMethod} ${exchange.requestURI}"
            // Header names are lowercased and only the first value is kept, so the tests look up
            // "x-tv" or "host" in lowercase.
            lastHeaders = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val body = "hello".toByteArray()
            // Only the "bytes=<from>-<to>" form with both numbers matches; any other Range header
            // gets the whole body with 200.
            val range = Regex("bytes=(\\d+)-(\\d+)").find(exchange.requestHeaders.getFirst("Range").orEmpty())
            exchange.responseHeaders.add("Content-Type", "text/plain")
            exchange.responseHeaders.add("Accept-Ranges", "bytes")
            when {
                // A length of -1 sends the headers with no body, as HEAD needs.
                exchange.requestMethod == "HEAD" -> exchange.sendResponseHeaders(200, -1)
                range != null -> {
                    val (from, to) = range.destructured.toList().map { it.toInt() }
                    exchange.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
                    // For bytes=1-2 the length is 2 - 1 + 1 = 2, and bytes 1 and 2 of "hello" are
                    // "el".
                    exchange.sendResponseHeaders(206, (to - from + 1).toLong())
                    exchange.responseBody.write(body, from, to - from + 1)
                }
                exchange.requestURI.path == "/chunked" -> {
                    // A length of 0 makes HttpServer use chunked transfer encoding, so the
                    // response carries no Content-Length.
                    exchange.sendResponseHeaders(200, 0)
                    exchange.responseBody.write(body)
                }
                else -> {
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.write(body)
                }
            }
            // Closing ends the exchange so that the client sees the response complete.
            exchange.close()
        }
        server.start()
    }

    /**
     * stop(0) closes at once, without waiting for exchanges still in progress.
     */
    override fun close() = server.stop(0)
}
