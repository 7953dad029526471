package com.galsaza.harmanbar.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Joins the phone to a Wi-Fi network on Android 10 and later, where an app asks the system for the network instead
 * of configuring it; once the network is available the app's traffic is bound to it.
 */
@RequiresApi(Build.VERSION_CODES.Q)
object WifiConnect {
    /**
     * After this many milliseconds with no matching network, the system calls onUnavailable.
     */
    private const val TIMEOUT_MILLIS = 30_000

    interface CallBack {
        fun connectResult(connected: Boolean)
    }

    /** Answers connectResult once: true when the phone joined, false when the system found or joined no such network. */
    @JvmStatic
    fun connect(context: Context, ssid: String, pwd: String, callBack: CallBack) {
        val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid)
        // An empty password asks for an open network; any other password is taken as WPA2.
        if (pwd.isNotEmpty()) specifier.setWpa2Passphrase(pwd)
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier.build())
            .build()
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            // onAvailable can fire again when the network comes back, so this keeps the callback
            // to one answer.
            private var answered = false

            override fun onAvailable(network: Network) {
                // Bound before answering, so the caller's first request already goes over the
                // joined network even if it has no internet.
                connectivityManager.bindProcessToNetwork(network)
                answer(true)
            }

            override fun onUnavailable() {
                answer(false)
            }

            private fun answer(result: Boolean) {
                if (answered) return
                answered = true
                callBack.connectResult(result)
            }
        }, TIMEOUT_MILLIS)
    }
}
