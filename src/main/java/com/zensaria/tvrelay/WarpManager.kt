/*
 * Brings one WireGuard tunnel up and down through a single cached GoBackend, using the account
 * that WarpRegistration loads or registers. connect builds a Config from that account and asks the
 * backend to move the tunnel to UP. The backend reports each change through the tunnel's
 * onStateChange, which feeds state and isConnected. disconnect asks for DOWN; if the backend does
 * not end DOWN, or throws, it drops the cached backend and retries once with a new one. Failures
 * on either path are recorded in lastError as the exception class name and message.
 */
package com.zensaria.tvrelay

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer

/**
 * Tunnel WireGuard WARP via [GoBackend].
 */
object WarpManager {

    private const val TUNNEL_NAME = "warp"

    /**
     * Created lazily by getBackend and reset to null by disconnect to force a new instance on the
     * next call.
     */
    private var backend: GoBackend? = null

    @Volatile
    var state: Tunnel.State = Tunnel.State.DOWN
        private set

    @Volatile
    var lastError: String? = null
        private set

    /**
     * The same instance goes to every setState call, so the backend always sees one tunnel named
     * "warp".
     */
    private val tunnel = object : Tunnel {
        override fun getName(): String = TUNNEL_NAME
        override fun onStateChange(newState: Tunnel.State) {
            state = newState
        }
    }

    /**
     * Keeps the application context, so the cached backend does not hold on to a shorter-lived
     * Activity or Service context.
     */
    private fun getBackend(context: Context): GoBackend {
        backend?.let { return it }
        return GoBackend(context.applicationContext).also { backend = it }
    }

    /** Établit le tunnel WARP. */
    fun connect(context: Context) {
        // Cleared first so that lastError is null after a successful connect.
        lastError = null
        try {
            // May register over the network when nothing is saved, so connect has to run off the
            // main thread.
            val account = WarpRegistration.getOrRegister(context)
            val config = try {
                Config.Builder()
                    .setInterface(
                        Interface.Builder()
                            .parsePrivateKey(account.privateKeyBase64)
                            .parseAddresses("${account.addressV4}/32,${account.addressV6}/128")
                            .parseDnsServers("1.1.1.1,1.0.0.1")
                            .build()
                    )
                    .addPeer(
                        Peer.Builder()
                            .parsePublicKey(account.peerPublicKeyBase64)
                            .parseEndpoint(account.peerEndpoint)
                            .parseAllowedIPs("0.0.0.0/0,::/0")
                            .build()
                    )
                    .build()
            } catch (e: Exception) {
                // The saved account produced an unusable config, so it is erased and the next
                // connect registers a new account instead of failing the same way; the message
                // shows only the first 12 characters of the peer key.
                WarpRegistration.clearSaved(context)
                throw IllegalStateException(
                    "Config WireGuard invalide — v4=${account.addressV4} v6=${account.addressV6} " +
                        "peerKey=${account.peerPublicKeyBase64.take(12)}… endpoint=${account.peerEndpoint} " +
                        "— ${e.javaClass.simpleName}: ${e.message}",
                    e
                )
            }

            // The resulting state reaches the state field through onStateChange; the return value
            // is not used here.
            getBackend(context).setState(tunnel, Tunnel.State.UP, config)
        } catch (e: Exception) {
            // Records every failure, including the wrapped config error, then rethrows so the
            // caller also receives it.
            lastError = "${e.javaClass.simpleName}: ${e.message}"
            throw e
        }
    }

    fun disconnect(context: Context) {
        try {
            // setState returns the resulting state; any value other than DOWN triggers one retry
            // with a fresh backend.
            if (getBackend(context).setState(tunnel, Tunnel.State.DOWN, null) != Tunnel.State.DOWN) {
                // Tunnel toujours actif : nouvel essai avec un backend neuf
                backend = null
                getBackend(context).setState(tunnel, Tunnel.State.DOWN, null)
            }
        } catch (e: Exception) {
            lastError = "${e.javaClass.simpleName}: ${e.message}"
            try {
                // Force nouveau backend si l'état est corrompu
                backend = null
                getBackend(context).setState(tunnel, Tunnel.State.DOWN, null)
            } catch (e2: Exception) {
                // Keeps both causes: the first error followed by the error from the retry.
                lastError = "${e.javaClass.simpleName}: ${e.message} (2e essai: ${e2.javaClass.simpleName}: ${e2.message})"
            }
        }
    }

    /**
     * Derived from state, so it reflects only what the backend last reported.
     */
    val isConnected: Boolean
        get() = state == Tunnel.State.UP
}
