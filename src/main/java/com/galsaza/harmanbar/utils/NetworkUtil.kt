package com.galsaza.harmanbar.utils

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

/**
 * The phone's Wi-Fi, location and Bluetooth state.
 */
object NetworkUtil {
    private fun wifiManager(context: Context) =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    @JvmStatic
    fun currentWifiInfo(): WifiInfo? = wifiManager(AppUtil.getContext()).connectionInfo

    /**
     * The Wi-Fi gateway's address: on a speaker's access point that is the speaker itself.
     */
    @JvmStatic
    fun getLocalIpAddress(): String {
        val gateway = wifiManager(AppUtil.getContext()).dhcpInfo?.gateway ?: 0
        // The int holds the address low byte first, so 0x0101A8C0 gives 192.168.1.1.
        return "${gateway and 0xff}.${gateway shr 8 and 0xff}.${gateway shr 16 and 0xff}.${gateway shr 24 and 0xff}"
    }

    /** The SSID of the joined network without Android's quotes; "" when there is none. */
    @JvmStatic
    fun getSsid(context: Context): String {
        val ssid = AppUtil.stripQuotes(wifiManager(context).connectionInfo?.ssid)
        // Android reports this placeholder when the SSID can't be shown, for example without
        // location permission or with no network.
        return if (ssid == WifiManager.UNKNOWN_SSID) "" else ssid
    }

    @JvmStatic
    fun getCurrentSSID(context: Context): String = getSsid(context)

    @JvmStatic
    fun isWiFiOn(context: Context): Boolean = wifiManager(context).isWifiEnabled

    @JvmStatic
    fun isGpsEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider counts; network-based location alone reads false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    @JvmStatic
    fun isWifiConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the capabilities are null and this gives false.
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /** Turns Bluetooth on; false when there is no adapter or it refuses. */
    @SuppressLint("MissingPermission")
    @JvmStatic
    fun enableBT(): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        // enable() is skipped when Bluetooth is already on. It only starts the switch, so true
        // doesn't mean the adapter is on yet.
        return adapter.isEnabled || adapter.enable()
    }
}
