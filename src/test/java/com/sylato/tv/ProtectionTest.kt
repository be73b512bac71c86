/*
 * Checks that three screens end the app while starting if the device shows one sign of traffic
 * inspection: a VPN transport on the active network, a set http.proxyHost property, or a
 * particular installed package. Each sign is removed before the next screen is tried, so each
 * screen meets one cause.
 */
package com.sylato.tv

import android.app.Activity
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.security.Permission
import org.junit.After
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ProtectionTest {

    /**
     * Thrown from checkExit in place of a real exit, and it subclasses SecurityException so it can
     * be thrown there; only this exact type in the cause chain counts as the app closing.
     */
    private class Exit : SecurityException()

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
    }

    /** The screen closes the app (System.exit) as it starts. */
    private fun refusesToRun(screen: Class<out Activity>) {
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            // System.exit consults the manager's checkExit before stopping the JVM, so throwing
            // here unwinds the activity's startup instead of ending the test run.
            override fun checkExit(status: Int) = throw Exit()
        })
        try {
            Robolectric.buildActivity(screen).setup()
            fail("${screen.simpleName} ran")
        } catch (e: Throwable) {
            // Robolectric may wrap the Exit, so the whole cause chain is searched; anything
            // without it is rethrown, including the AssertionError from fail.
            if (generateSequence(e) { it.cause }.none { it is Exit }) throw e
        } finally {
            System.setSecurityManager(previous)
        }
    }

    @Test
    fun vpnCaptureToolOrProxyStopsTheScreens() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val vpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, vpn)
        refusesToRun(SelectionActivity::class.java)
        // Capabilities with no transport clear the VPN sign, so the proxy and package checks below
        // are the only cause.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())

        System.setProperty("http.proxyHost", "127.0.0.1")
        refusesToRun(Login::class.java)
        System.clearProperty("http.proxyHost")

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.guoshi.httpcanary" })
        refusesToRun(SettingsActivity::class.java)
    }
}
