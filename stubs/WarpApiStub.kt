package com.zensaria.stubs

import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Stand-in for the WARP registration API (POST /<version>/reg), on loopback. It takes the JSON body
 * that WarpRegistration sends and refuses one without "key" with HTTP 400; else it registers the key
 * and answers its config: addresses assigned per registration, a peer public key generated as a real
 * WireGuard key, and an endpoint on this machine. [failWith] makes it answer that HTTP status instead;
 * [edit] changes an answer before it is sent.
 */
class WarpApiStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val registrationCount = AtomicInteger()

    val url get() = "http://127.0.0.1:${server.address.port}"
    val registrations get() = registrationCount.get()

    @Volatile
    var failWith = 0

    @Volatile
    var edit: (JSONObject) -> Unit = {}

    init {
        server.createContext("/") { exchange ->
            val request = try {
                JSONObject(exchange.requestBody.readBytes().decodeToString())
            } catch (e: JSONException) {
                JSONObject()
            }
            val (status, answer) = when {
                exchange.requestMethod != "POST" || !exchange.requestURI.path.endsWith("/reg") ->
                    404 to JSONObject().put("success", false)
                failWith != 0 -> failWith to JSONObject().put("success", false)
                request.optString("key").isEmpty() ->
                    400 to JSONObject().put("success", false).put("errors", JSONArray().put("key is required"))
                else -> 200 to register(request.getString("key")).also(edit)
            }
            val body = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    private fun register(key: String): JSONObject {
        val n = registrationCount.incrementAndGet()
        val endpoint = JSONObject()
            .put("host", "localhost:2408")
            .put("v4", "127.0.0.1:0")
            .put("ports", JSONArray().put(2408))
        val peer = JSONObject().put("public_key", KeyPair().publicKey.toBase64()).put("endpoint", endpoint)
        val addresses = JSONObject().put("v4", "172.16.0.${n + 1}").put("v6", "fd01::${n + 1}")
        return JSONObject()
            .put("id", "reg-$n")
            .put("key", key)
            .put("config", JSONObject().put("interface", JSONObject().put("addresses", addresses)).put("peers", JSONArray().put(peer)))
    }

    override fun close() = server.stop(0)
}
