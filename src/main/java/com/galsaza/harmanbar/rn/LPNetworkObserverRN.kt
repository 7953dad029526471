/*
 * Reports Wi-Fi state to React Native JS. LPCurrentNetworkState answers with 1 or 0 from
 * NetworkUtil.isWifiConnected and, on its first call only, registers a Wi-Fi network callback
 * whose changes reach JS as LPNetworkStateChangeNotify events through sendEvent. The
 * callbackRegistered flag keeps later calls from adding more callbacks, so JS must call
 * LPCurrentNetworkState once before any change events arrive.
 */
package com.galsaza.harmanbar.rn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.galsaza.harmanbar.utils.NetworkUtil
import com.galsaza.harmanbar.utils.log.LogManager

class LPNetworkObserverRN(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    val NOTIFY_KEY = "LPNetworkStateChangeNotify"
    private var callbackRegistered = false

    /**
     * Events are dropped, not queued, while no JS instance is active.
     */
    private fun sendEvent(eventName: String, value: Any) {
        if (!reactContext.hasActiveCatalystInstance()) {
            return
        }

        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, value)
    }

    @ReactMethod
    fun LPCurrentNetworkState(promise: Promise) {
        // The promise is settled before registration, so this answer comes from NetworkUtil, not
        // from the callback.
        promise.resolve(if (NetworkUtil.isWifiConnected(reactContext)) 1 else 0)
        // One network callback serves every later call.
        if (callbackRegistered) return
        callbackRegistered = true
        val connectivityManager = ContextCompat.getSystemService(
            getReactApplicationContext(),
            ConnectivityManager::class.java
        ) as ConnectivityManager
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    LogManager.logDebug("LogTag", "WIFI onAvailable " + NetworkUtil.isWifiConnected(reactContext))
                    sendEvent(NOTIFY_KEY, 1)
                    // Binds the whole process to this Wi-Fi network, so later sockets use it even
                    // when another network is the default.
                    connectivityManager.bindProcessToNetwork(network)
                }

                override fun onLost(network: Network) {
                    LogManager.logDebug("LogTag", "WIFI onLost")
                    // Sends 1 when isDefaultNetworkActive reports true and 0 otherwise, so a loss
                    // does not always yield 0.
                    sendEvent(NOTIFY_KEY, if (connectivityManager.isDefaultNetworkActive()) 1 else 0)
                }
            })
    }

    @ReactMethod
    fun LPLocalNetworkState(promise: Promise) {
        // Always resolves 1, whatever the actual network state.
        promise.resolve(1)
    }

    override fun getName(): String {
        return "LPNetworkObserverRN"
    }
}
