/*
 * establish() always returns a descriptor, while Android's returns null when the app is not
 * prepared for VPN.
 */
package com.zensaria.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the parts of VpnService.Builder that Robolectric lacks, registered for every run in
 * robolectric.properties: addDnsServer(String) parses the address itself, and establish() hands
 * back a descriptor over /dev/null as the tun device.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val tun = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
        return object : ParcelFileDescriptor(tun) {
            override fun detachFd() = tun.fd
        }
    }
}
