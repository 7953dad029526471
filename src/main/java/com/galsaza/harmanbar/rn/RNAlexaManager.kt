/*
 * React Native module that lets JS sign a discovered device in and out, query its CBL login status
 * and language, and open or install the companion app. Devices are looked up by uuid through
 * DeviceDiscovery, and failures are turned into resolved values; nothing here rejects.
 * isAlexaLogin stores a sign-in URL in cblUrl, and alexaSignIn later hands that field to
 * CBLActivity, so the status query must run first for the sign-in screen to receive a URL. Rx
 * results are bound to the current ReactActivity's lifecycle and handed to the small Consumer
 * classes in this package.
 */
package com.galsaza.harmanbar.rn

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import com.facebook.react.ReactActivity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.rxjava.rxlife.life
import com.galsaza.harmanbar.MainApplication
import com.galsaza.harmanbar.manager.DeviceDiscovery
import com.galsaza.harmanbar.request.DeviceRequest
import com.galsaza.harmanbar.utils.log.LogManager
import com.galsaza.harmanbar.utils.rxbus.RxBus
import com.galsaza.harmanbar.view.CBLActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RNAlexaManager(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Written only by isAlexaLogin's map step. It holds the status message when that message
     * contains "cbl-code" and is null otherwise; alexaSignIn passes whatever is here, null
     * included.
     */
    private var cblUrl: String? = null

    override fun getName(): String = "RNAlexaManager"

    /**
     * Clears the WebView cookie store and flushes it, so the next sign-in page starts without an
     * earlier session.
     */
    private fun clearCookie() {
        CookieManager.getInstance().apply {
            removeAllCookies(null)
            flush()
        }
    }

    @ReactMethod
    fun alexaSignIn(uuid: String, promise: Promise) {
        LogManager.logDebug("alexa_tag", "alexaSignIn uuid:$uuid")
        clearCookie()
        val intent = Intent(reactContext, CBLActivity::class.java).apply {
            putExtra(CBLActivity.KEY_CBL_URL, cblUrl)
            putExtra(CBLActivity.KEY_CBL_UUID, uuid)
            // Required because the activity is started from the module's application context, not
            // from an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        reactContext.startActivity(intent)

        // The result comes back over RxBus rather than from the activity. The subscription is tied
        // to the current ReactActivity's lifecycle with life, and SignInResultConsumer resolves
        // the promise.
        RxBus.instance.observe().life(reactContext.currentActivity as ReactActivity)
            .subscribe(SignInResultConsumer(promise))
    }

    @ReactMethod
    fun alexaSignOut(uuid: String, promise: Promise) {
        val device = DeviceDiscovery.instance.findServiceByUuid(uuid)
        if (device == null) {
            LogManager.logDebug("alexa_tag", "alexaSignOut device == null")
            promise.resolve(false)
            return
        }
        // The reset runs in a coroutine off the bridge thread. Cookies are cleared only after
        // resetAuth returns, so a failed reset leaves them in place and resolves false.
        GlobalScope.launch {
            try {
                val result = DeviceRequest.resetAuth(device.ip)
                LogManager.logDebug("alexa_tag", "alexaResetAuth result:$result")
                clearCookie()
                promise.resolve(true)
            } catch (e: Exception) {
                LogManager.logVerbose("alexa_tag", "alexaResetAuth onFailure:$e")
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun installedAlexa(promise: Promise) {
        // Delegates to the private overload, which tests for a launch intent for the hard-coded
        // package.
        promise.resolve(installedAlexa())
    }

    @ReactMethod
    fun isAlexaLogin(uuid: String, promise: Promise) {
        val device = DeviceDiscovery.instance.findServiceByUuid(uuid)
        if (device == null) {
            // 2 means an unknown device; LoginErrorConsumer reuses the same value for errors.
            promise.resolve(2)
            return
        }
        val ip = device.ip
        DeviceRequest.getCblStatus(ip)
                .map { status ->
                    val msg = status.msg
                    // Side effect inside map: each status response overwrites cblUrl. For example,
                    // a message containing "cbl-code" is stored, and a later null message sets
                    // cblUrl back to null.
                    cblUrl = if (msg?.contains("cbl-code") == true) msg else null
                    // Only the numeric state goes on to AlexaLoginStatusConsumer, which may also
                    // reset auth on the same ip.
                    status.state
                }
            .life(reactContext.currentActivity as ReactActivity).subscribe(
            AlexaLoginStatusConsumer(promise, ip),
            LoginErrorConsumer(promise)
        )
    }

    @ReactMethod
    fun getAlexaLanguage(uuid: String, promise: Promise) {
        val device = DeviceDiscovery.instance.findServiceByUuid(uuid)
        if (device == null) {
            // The unknown-device value matches the one LanguageErrorConsumer resolves.
            promise.resolve("")
            return
        }
        DeviceRequest.getLanguage(device.ip).life(reactContext.currentActivity as ReactActivity)
            .subscribe(
                LanguageResultConsumer(promise),
                LanguageErrorConsumer(promise)
            )
    }

    @ReactMethod
    fun setAlexaLanguage(uuid: String, language: String, promise: Promise) {
        val device = DeviceDiscovery.instance.findServiceByUuid(uuid)
        if (device == null) {
            promise.resolve(false)
            return
        }
        // Resolves true only when the device reply contains "OK"; errors and an unknown device
        // both give false.
        DeviceRequest.setLanguage(device.ip, language).life(reactContext.currentActivity as ReactActivity)
            .subscribe(
                SetLanguageResultConsumer(promise),
                SetLanguageErrorConsumer(promise)
            )
    }

    @ReactMethod
    fun gotoAlexaApp() {
        // Chooses between launching the app and opening its store page, using the same
        // launch-intent test.
        if (installedAlexa()) {
            openAlexaApp()
        } else {
            downloadAlexaApp()
        }
    }

    /**
     * Installation test: a launch intent exists for the package.
     */
    private fun installedAlexa(): Boolean =
        MainApplication.instance.packageManager
            .getLaunchIntentForPackage("com.amazon.dee.app") != null

    /**
     * If no launch intent is found, ?.apply makes this a no-op.
     */
    fun openAlexaApp() {
        MainApplication.instance.packageManager
            .getLaunchIntentForPackage("com.amazon.dee.app")?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                reactContext.startActivity(this)
            }
    }

    /**
     * Opens the store listing with ACTION_VIEW; the method does not check whether any app can
     * handle it.
     */
    fun downloadAlexaApp() {
        Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(this)
        }
    }
}
