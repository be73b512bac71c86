package com.sylato.tv

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Packet-capture tools: while one of them is installed the screens refuse to run. */
private val CAPTURE_PACKAGES = listOf(
    "app.greyshirts.sslcapture",
    "com.emanuelef.remote_capture",
    "com.minhui.networkcapture",
    "com.minhui.networkcapture.pro",
    "com.guoshi.httpcanary",
    "com.guoshi.httpcanary.premium",
    "tech.httptoolkit.android.v1",
    "com.evbadroid.proxymon",
    "com.egorovandreyrm.pcapremote"
)

/** True when the device's active network is a VPN. */
fun isVpnActive(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
}

/** True when a packet-capture tool is installed on the device. */
fun PackageActive(context: Context): Boolean = CAPTURE_PACKAGES.any { packageName ->
    try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
