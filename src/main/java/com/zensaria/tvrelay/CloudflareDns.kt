/*
 * Resolves hostnames for OkHttp by asking a DNS-over-HTTPS JSON endpoint for A records. Each
 * non-empty answer is cached for 60 seconds. When the query fails or yields nothing, it falls back
 * to the system resolver. lookup checks the shared concurrent cache first and only then calls
 * queryOverHttps, which uses its own client with 5-second timeouts.
 */
package com.zensaria.tvrelay

import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class CloudflareDns : Dns {
    /**
     * expiresAtMs is wall-clock milliseconds, and an entry is served only while the current time
     * is strictly before it.
     */
    private data class CacheEntry(val addresses: List<InetAddress>, val expiresAtMs: Long)

    private val cache = ConcurrentHashMap<String, CacheEntry>()
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Expired entries are never removed, only overwritten by the next non-empty answer. For
     * example, an entry stored at t=0 expires at 60000, so a lookup at exactly t=60000 queries
     * again; if that query fails, the system answer is returned and the stale entry stays.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        val cached = cache[hostname]
        if (cached != null && System.currentTimeMillis() < cached.expiresAtMs) {
            return cached.addresses
        }

        return try {
            val addresses = queryOverHttps(hostname)
            if (addresses.isNotEmpty()) {
                cache[hostname] = CacheEntry(addresses, System.currentTimeMillis() + 60_000)
                addresses
            } else {
                Dns.SYSTEM.lookup(hostname)
            }
        } catch (e: Exception) {
            Dns.SYSTEM.lookup(hostname)
        }
    }

    private fun queryOverHttps(hostname: String): List<InetAddress> {
        val request = Request.Builder()
            .url("$dohUrl?name=$hostname&type=A")
            .header("Accept", "application/dns-json")
            .build()

        // A non-2xx status, a missing body or a JSON object without an "Answer" array all give an
        // empty list, which lookup treats as a miss; use closes the response on every path.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            val body = response.body?.string() ?: return emptyList()
            val answer = JSONObject(body).optJSONArray("Answer") ?: return emptyList()
            val addresses = mutableListOf<InetAddress>()
            for (i in 0 until answer.length()) {
                val record = answer.getJSONObject(i)
                // Type 1 is an A record, so CNAME and other entries in the answer are skipped, and
                // a data value that fails to parse is dropped without discarding the others.
                if (record.optInt("type") == 1) {
                    try {
                        addresses.add(InetAddress.getByName(record.getString("data")))
                    } catch (e: Exception) {
                    }
                }
            }
            return addresses
        }
    }

    companion object {
        /** Adresse du service DNS over HTTPS interrogé. */
        @Volatile
        var dohUrl = "https://1.1.1.1/dns-query"
    }
}
