/*
 * The runUntil condition always returns false, so the run lasts the whole -Dseconds span. The
 * screen is compared once per poll of about 20 ms, so a change undone within one poll is not
 * printed.
 */
package com.zensaria.stubs

import android.view.View
import android.widget.TextView
import com.zensaria.tvrelay.CloudflareDns
import com.zensaria.tvrelay.MainActivity
import com.zensaria.tvrelay.R
import com.zensaria.tvrelay.RelayHttpServer
import com.zensaria.tvrelay.WarpRegistration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start, not part of the test run: the app under Robolectric, with AndroidHost doing the system's
 * part. It starts the DNS over HTTPS and registration stand-ins on loopback and points the settings at
 * them, lets the relay reach sites on this machine, opens MainActivity, taps "Démarrer le relais", and
 * keeps the relay on 8777 for -Dseconds=N (60 by default), printing the screen whenever it changes.
 *     mvn -q test -Dtest=RelayLauncher -Dseconds=120
 */
@RunWith(RobolectricTestRunner::class)
class RelayLauncher {
    @Test
    fun run() {
        DohStub().use { doh ->
            WarpApiStub().use { api ->
                CloudflareDns.dohUrl = doh.url
                WarpRegistration.apiBase = api.url
                RelayHttpServer.allowLocalTargets = true
                val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                val activity = controller.get()
                val host = AndroidHost(activity)
                val views = listOf(R.id.statusText, R.id.addressText, R.id.counterText, R.id.warpStatusText, R.id.toggleButton)
                fun screen() = views.map { activity.findViewById<TextView>(it).text }.filter { it.isNotEmpty() }.joinToString(" | ")
                var shown = screen().also(::println)
                activity.findViewById<View>(R.id.toggleButton).performClick()
                host.runUntil(System.getProperty("seconds", "60").toLong() * 1000) {
                    screen().let { if (it != shown) println(it.also { shown = it }) }
                    false
                }
                host.shutdown()
                controller.pause().stop().destroy()
            }
        }
    }
}
