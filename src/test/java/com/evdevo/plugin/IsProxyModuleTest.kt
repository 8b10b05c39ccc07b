package com.evdevo.plugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.NetworkInterface

@RunWith(RobolectricTestRunner::class)
class IsProxyModuleTest {
    @Test
    fun wifiProxyFollowsHttpProxyProperties() {
        val module = IsProxyModule()
        System.clearProperty("http.proxyHost"); System.clearProperty("http.proxyPort")
        assertFalse(module.checkWifiProxy())
        System.setProperty("http.proxyHost", "localhost")
        assertFalse(module.checkWifiProxy())
        System.setProperty("http.proxyPort", "8888")
        assertTrue(module.checkWifiProxy())
        System.clearProperty("http.proxyHost"); System.clearProperty("http.proxyPort")
    }

    @Test
    fun vpnMeansAnUpTun0Interface() {
        val tun0Up = NetworkInterface.getNetworkInterfaces().toList().any { it.isUp && it.name == "tun0" }
        assertEquals(tun0Up, IsProxyModule().checkVPN())
    }
}
