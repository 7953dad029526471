/*
 * React Native module that reports device and app state to JS (GPS, Wi-Fi, Bluetooth, current
 * SSID, app version). It also provides helpers that open system settings screens, another app's
 * launcher or store page, or a web page. Query methods resolve their promise directly with the
 * helper's result. Navigation methods return nothing and add FLAG_ACTIVITY_NEW_TASK because they
 * start activities from the application context. openBT falls through to toBTSetting when enabling
 * Bluetooth directly returns false.
 */
package com.galsaza.harmanbar.rn

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.lp.ble.BLEManager
import com.galsaza.harmanbar.utils.AppUtil
import com.galsaza.harmanbar.utils.NetworkUtil
import com.galsaza.harmanbar.utils.log.LogManager

class RNAppManager(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "RNAppManager"
    }

    @ReactMethod
    fun printLog(message: String) {
        // Forwards JS log text under the RN_UI tag so it appears in native logs.
        LogManager.logDebug("RN_UI", "printLog: message=$message")
    }

    @ReactMethod
    fun isGpsEnabled(promise: Promise) {
        val enabled = NetworkUtil.isGpsEnabled(reactContext)
        LogManager.logDebug("BLE_TAG", "isGpsEnabled $enabled")
        promise.resolve(enabled)
    }

    @ReactMethod
    fun isWiFiOn(promise: Promise) {
        promise.resolve(NetworkUtil.isWiFiOn(reactContext))
    }

    @ReactMethod
    fun isBTOn(promise: Promise) {
        // Reads the current state from the BLEManager singleton without changing it.
        promise.resolve(BLEManager.getInstance().isBluetoothEnabled)
    }

    @ReactMethod
    fun getCurrentSSID(promise: Promise) {
        val ssid = NetworkUtil.getCurrentSSID(reactContext)
        LogManager.logDebug("BLE_TAG", "getCurrentSSID $ssid")
        promise.resolve(ssid)
    }

    @ReactMethod
    fun openBT(promise: Promise) {
        // The promise gets the enableBT result first. On false, the Bluetooth settings screen is
        // then opened so the user can switch Bluetooth on by hand.
        val enableBT = NetworkUtil.enableBT()
        LogManager.logDebug("BT_TAG", "openBT enableBT $enableBT")
        promise.resolve(enableBT)
        if (!enableBT) {
            toBTSetting()
        }
    }

    @ReactMethod
    fun getAppVersion(promise: Promise) {
        promise.resolve(AppUtil.getVersionName())
    }

    //Spotify
    @ReactMethod
    fun isSpotifyExist(promise: Promise) {
        // Presence is judged by a launch intent for the package, the same test RNAlexaManager
        // uses.
        val intentSpotify = reactContext.packageManager.getLaunchIntentForPackage("com.spotify.music")
        promise.resolve(intentSpotify != null)
    }

    @ReactMethod
    fun toSpotify() {
        val intentSpotify = reactContext.packageManager.getLaunchIntentForPackage("com.spotify.music")
        // Launches the app if a launch intent exists; otherwise it opens the store listing for
        // that package.
        if (intentSpotify != null) {
            intentSpotify.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intentSpotify)
        } else {
            Intent().apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                reactContext.startActivity(this)
            }
        }
    }

    @ReactMethod
    fun toBTSetting() {
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Any exception from startActivity is caught and dropped, so JS gets no signal either way.
        try {
            reactContext.startActivity(intent)
        } catch (e: Exception) {
        }
    }

    @ReactMethod
    fun toWiFiSetting(){
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Same handling as toBTSetting: a failed start is caught and ignored.
        try {
            reactContext.startActivity(intent)
        } catch (e: Exception) {
        }
    }

    @ReactMethod
    fun toEnableGps(){
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Not wrapped in try/catch, so an exception from startActivity propagates to the bridge
        // call.
        reactContext.startActivity(intent)
    }

    @ReactMethod
    fun toSpotifyLearn(){
        // Opens a fixed web page with ACTION_VIEW from the application context.
        Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("https://spotify.com/connect")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(this)
        }
    }
}
