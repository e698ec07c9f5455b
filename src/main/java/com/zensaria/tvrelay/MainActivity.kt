/*
 * Starts and stops a local relay foreground service from a single screen, bringing up a WARP
 * tunnel through WarpManager first. The toggle leads to requestVpnPermissionAndStart, then either
 * the system consent dialog or connectWarpThenStartRelay directly; WarpManager.connect runs on the
 * IO dispatcher, and startRelay follows only on success. The screen reads warpConnecting and
 * warpErrorMessage from this class, plus RelayService.server, requestCount and lastRequestInfo
 * from the service. While the activity is resumed, refreshUi redraws from these once a second.
 * Stopping stops the service and disconnects WARP in the background.
 */
package com.zensaria.tvrelay

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.wireguard.android.backend.Tunnel
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var addressText: TextView
    private lateinit var counterText: TextView
    private lateinit var warpStatusText: TextView
    private lateinit var toggleButton: Button
    private lateinit var disconnectWarpButton: Button
    private val handler = Handler(Looper.getMainLooper())

    /** Erreur de connexion WARP à afficher (null si OK). */
    private var warpErrorMessage: String? = null
    /**
     * True from the start tap until the connect attempt ends or consent is refused; while true,
     * refreshUi leaves warpStatusText untouched so the in-progress text stays visible.
     */
    private var warpConnecting = false

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; on refusal the flag is cleared so the toggle becomes usable
     * again.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            connectWarpThenStartRelay()
        } else {
            warpConnecting = false
            warpErrorMessage = "Permission VPN refusée"
            refreshUi()
        }
    }

    /**
     * Reposts itself every 1000 ms on the main looper; onResume starts the loop and onPause
     * removes it, so polling runs only while the screen is in front.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshUi()
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusText = findViewById(R.id.statusText)
        addressText = findViewById(R.id.addressText)
        counterText = findViewById(R.id.counterText)
        warpStatusText = findViewById(R.id.warpStatusText)
        toggleButton = findViewById(R.id.toggleButton)
        disconnectWarpButton = findViewById(R.id.disconnectWarpButton)

        toggleButton.setOnClickListener {
            // A non-null server is the only test for "relay running", the same one refreshUi uses.
            if (RelayService.server != null) {
                stopRelay()
            } else {
                requestVpnPermissionAndStart()
            }
        }

        disconnectWarpButton.setOnClickListener {
            // Disabled at once against repeat taps; refreshUi turns it back on only while a VPN is
            // still the active network.
            disconnectWarpButton.isEnabled = false
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    WarpManager.disconnect(applicationContext)
                }
                refreshUi()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        handler.post(refreshRunnable)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refreshRunnable)
    }

    /**
     * Demande la permission VPN, puis connecte WARP avant de démarrer le relais.
     */
    private fun requestVpnPermissionAndStart() {
        warpConnecting = true
        warpErrorMessage = null
        refreshUi()
        // prepare returns null when this app already holds VPN consent, so the dialog is skipped.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
        } else {
            connectWarpThenStartRelay()
        }
    }

    private fun connectWarpThenStartRelay() {
        // Set directly because refreshUi skips this view while warpConnecting is true.
        warpStatusText.text = "WARP : connexion en cours…"
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    WarpManager.connect(applicationContext)
                }
                // Reached only if connect returned without throwing; lifecycleScope resumes on the
                // main thread, so starting the service here is done from the UI thread.
                startRelay()
            } catch (e: Exception) {
                val cause = e.cause
                // For example, an IOException "a" wrapping a SocketTimeoutException "b" gives
                // "IOException: a (cause: SocketTimeoutException: b)".
                val detail = if (cause != null) " (cause: ${cause.javaClass.simpleName}: ${cause.message})" else ""
                warpErrorMessage = "${e.javaClass.simpleName}: ${e.message}$detail"
            } finally {
                // Runs on both success and failure, so the toggle is re-enabled either way.
                warpConnecting = false
                refreshUi()
            }
        }
    }

    private fun startRelay() {
        // Android 13+ exige la permission POST_NOTIFICATIONS pour afficher des notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // The answer is not awaited; the service is started whatever the user chooses.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }
        startForegroundService(Intent(this, RelayService::class.java))
        // A one-off refresh after 300 ms lets the new server value show up before the next
        // one-second tick.
        handler.postDelayed({ refreshUi() }, 300)
    }

    private fun stopRelay() {
        stopService(Intent(this, RelayService::class.java))
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { WarpManager.disconnect(applicationContext) }
            refreshUi()
        }
        // Refreshes right away; the coroutine above refreshes again once the disconnect has
        // finished.
        refreshUi()
    }

    fun refreshUi() {
        val running = RelayService.server != null
        statusText.text = if (running) "Relais actif" else "Relais arrêté"
        toggleButton.text = if (running) "Arrêter le relais"
        else if (warpConnecting) "Connexion..." else "Démarrer le relais"
        // Enabled when idle or running, so stopping is always possible; disabled only while
        // connecting with no relay.
        toggleButton.isEnabled = !warpConnecting || running

        addressText.text = if (running) {
            val ip = getLocalIpAddress() ?: "IP Wi-Fi introuvable"
            "$ip : ${RelayService.DEFAULT_PORT}"
        } else {
            ""
        }
        counterText.text = if (running) {
            "${RelayService.requestCount} requête(s) — ${RelayService.lastRequestInfo}"
        } else {
            ""
        }

        if (!warpConnecting) {
            // A stored error outranks the tunnel state and stays shown until the next start
            // attempt clears it.
            warpStatusText.text = when {
                warpErrorMessage != null -> "WARP : échec — ${warpErrorMessage}"
                WarpManager.state == Tunnel.State.UP -> "WARP : connecté"
                WarpManager.state == Tunnel.State.DOWN -> if (running) "WARP : inactif"
                else "WARP : inactif (démarre le relais pour se connecter)"
                else -> "WARP : ${WarpManager.state}"
            }
        }

        // N'afficher le bouton Déconnexion que si le VPN système est actif
        disconnectWarpButton.visibility = if (isSystemVpnActive(this)) View.VISIBLE else View.GONE
        // Undoes the disable from the disconnect click handler.
        if (disconnectWarpButton.visibility == View.VISIBLE) {
            disconnectWarpButton.isEnabled = true
        }
    }

    /**
     * True when the active network uses VPN transport, from any VPN, not only WARP; a missing
     * network, missing capabilities or any exception gives false.
     */
    private fun isSystemVpnActive(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(active) ?: return false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } catch (e: Exception) {
            false
        }
    }

    private fun getLocalIpAddress(): String? {
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces().toList()
                .sortedBy { if (it.name.startsWith("wlan")) 0 else 1 }
            for (iface in ifaces) {
                for (addr in iface.inetAddresses.toList()) {
                    if (!addr.isLoopbackAddress && addr.hostAddress?.contains(':') == false) {
                        return addr.hostAddress
                    }
                }
            }
        } catch (_: Exception) {}
        return null
    }
}
