/*
 * Unlike Cloudflare's JSON answers, these have no Status or Question fields and every record has
 * TTL 60. A type other than A gets an empty Answer, and an unknown name still gets 200.
 */
package com.zensaria.stubs

import com.sun.net.httpserver.HttpServer
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the DNS over HTTPS service that CloudflareDns queries, on loopback: it answers
 * GET ?name=<host>&type=A (JSON form) by resolving the name on this machine, each IPv4 address
 * as an "Answer" record of type 1.
 */
class DohStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val queryCount = AtomicInteger()

    val url get() = "http://127.0.0.1:${server.address.port}/dns-query"
    val queries get() = queryCount.get()

    init {
        server.createContext("/dns-query") { exchange ->
            queryCount.incrementAndGet()
            val params = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val name = params["name"].orEmpty()
            val answer = JSONArray()
            if (params["type"] == "A") {
                try {
                    InetAddress.getAllByName(name).filterIsInstance<Inet4Address>().forEach {
                        answer.put(JSONObject().put("name", name).put("type", 1).put("TTL", 60).put("data", it.hostAddress))
                    }
                } catch (e: UnknownHostException) {
                }
            }
            val body = JSONObject().put("Answer", answer).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/dns-json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
