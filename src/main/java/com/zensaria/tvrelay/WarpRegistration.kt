/*
 * Obtains WireGuard credentials and peer details for a free WARP account and keeps them in private
 * SharedPreferences. getOrRegister returns the saved account when all five stored fields are
 * present. Otherwise registerNew generates a local key pair, posts the public key to the
 * registration endpoint under apiBase, parses the returned addresses and first peer, then saves
 * and returns the account. clearSaved erases the store, so the next getOrRegister registers again.
 * Network calls block and go through one shared OkHttp client.
 */
package com.zensaria.tvrelay

import android.content.Context
import com.wireguard.crypto.KeyPair
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Enregistre un compte WARP gratuit (API Cloudflare Android).
 */
object WarpRegistration {

    /**
     * Sent with the registration request: API_VERSION in the URL path, the other two as headers.
     */
    private const val API_VERSION = "v0a5641"
    private const val CF_CLIENT_VERSION = "a-6.38.9-5641"
    private const val USER_AGENT = "1.1.1.1/6.38.9-5641 (Android 16.0.0)"
    private const val PREFS_NAME = "warp_account"

    /** Adresse de l'API d'enregistrement WARP. */
    @Volatile
    var apiBase = "https://api.cloudflareclient.com"

    /**
     * Connect timeout is 15 s and read timeout is 20 s; every registration call shares this one
     * client.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Returns null if any of the five keys is missing, so a partly written store counts as no
     * account and leads to a new registration.
     */
    fun loadSaved(context: Context): WarpAccount? {
        val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = p.getString("privateKey", null) ?: return null
        val v4 = p.getString("v4", null) ?: return null
        val v6 = p.getString("v6", null) ?: return null
        val peer = p.getString("peerKey", null) ?: return null
        val endpoint = p.getString("endpoint", null) ?: return null
        return WarpAccount(key, v4, v6, peer, endpoint)
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences update at once, so a
     * following loadSaved already sees the new values.
     */
    private fun save(context: Context, account: WarpAccount) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("privateKey", account.privateKeyBase64)
            .putString("v4", account.addressV4)
            .putString("v6", account.addressV6)
            .putString("peerKey", account.peerPublicKeyBase64)
            .putString("endpoint", account.peerEndpoint)
            .apply()
    }

    /**
     * Removes every key in the warp_account preferences file, not only the five account fields.
     */
    fun clearSaved(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** Charge un compte sauvegardé ou en enregistre un nouveau. */
    @Throws(IOException::class, JSONException::class)
    fun getOrRegister(context: Context): WarpAccount =
        loadSaved(context) ?: registerNew(context)

    /**
     * Each call creates a new key pair and overwrites any saved account; only the public key
     * leaves the device.
     */
    @Throws(IOException::class, JSONException::class)
    fun registerNew(context: Context): WarpAccount {
        val keyPair = KeyPair()
        val publicKey = keyPair.publicKey.toBase64()
        val privateKey = keyPair.privateKey.toBase64()

        // Formats the current time in UTC with milliseconds and a literal Z suffix for the tos
        // field; Locale.US keeps the digits ASCII whatever the device locale.
        val tos = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())

        // key carries the generated public key and tos the timestamp above; the other fields are
        // fixed values.
        val body = JSONObject().apply {
            put("key", publicKey)
            put("install_id", "")
            put("fcm_token", "")
            put("serial_number", "")
            put("locale", "en_US")
            put("tos", tos)
            put("model", "PC")
            put("tunnel_type", "wireguard")
        }

        val request = Request.Builder()
            .url("$apiBase/$API_VERSION/reg")
            .header("User-Agent", USER_AGENT)
            .header("CF-Client-Version", CF_CLIENT_VERSION)
            .header("Connection", "Keep-Alive")
            .post(body.toString().toRequestBody("application/json; charset=UTF-8".toMediaType()))
            .build()

        // use closes the response on every path, including the exceptions below; on a non-success
        // status, up to 200 characters of the body go into the message.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException(
                    "Enregistrement WARP échoué: HTTP ${response.code} ${response.body?.string()?.take(200)}"
                )
            }
            // A missing config, interface, addresses, peers or endpoint entry raises
            // JSONException, and nothing is saved; only the first peer is used.
            val json = JSONObject(response.body?.string() ?: throw IllegalStateException("Réponse WARP vide"))
            val config = json.getJSONObject("config")
            val iface = config.getJSONObject("interface")
            val addrs = iface.getJSONObject("addresses")
            val peer = config.getJSONArray("peers").getJSONObject(0)
            val endpointObj = peer.getJSONObject("endpoint")

            // Prefers host when it is present and not JSON null; otherwise it falls back to the v4
            // field.
            val hostRaw = when {
                endpointObj.has("host") && !endpointObj.isNull("host") ->
                    endpointObj.getString("host")
                else -> endpointObj.getString("v4")
            }
            // Drops everything from the last colon onward, so "h:500" becomes "h"; a value with no
            // colon is kept whole.
            val host = hostRaw.substringBeforeLast(':')
            val ports = endpointObj.optJSONArray("ports")
            // Uses the first listed port, so ports [500, 1701] gives "h:500"; if ports is absent
            // or empty, the port is 2408.
            val port = if (ports != null && ports.length() > 0) ports.getInt(0) else 2408
            val endpoint = "$host:$port"

            val account = WarpAccount(
                privateKeyBase64 = privateKey,
                addressV4 = addrs.getString("v4"),
                addressV6 = addrs.getString("v6"),
                peerPublicKeyBase64 = peer.getString("public_key"),
                peerEndpoint = endpoint
            )
            // Saved before returning, so later getOrRegister calls reuse this account instead of
            // registering again.
            save(context, account)
            return account
        }
    }
}
