package com.galsaza.harmanbar.view

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galsaza.harmanbar.manager.DeviceDiscovery
import com.galsaza.harmanbar.request.DeviceRequest
import com.galsaza.harmanbar.request.response.CBLStatus
import com.galsaza.harmanbar.utils.log.LogManager
import com.galsaza.harmanbar.utils.rxbus.RxBus
import com.galsaza.harmanbar.utils.rxbus.RxBusEvent
import com.galsaza.harmanbar.utils.rxbus.RxBusEventType
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * The Alexa sign-in screen (code-based linking): shows the speaker's sign-in page, follows the
 * speaker's sign-in state and posts exactly one RxBus event: ALEXA_LOGIN_SUCCESS when signed in,
 * ALEXA_LOGIN_FAILED when the speaker stops or the wait runs out, ALEXA_LOGIN_BACK when the user
 * leaves.
 */
class CBLActivity : Activity() {

    private lateinit var webView: WebView
    private var polling: Disposable? = null
    private var pageLoaded = false
    private var posted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
        }
        webView.requestFocus()
        // Keeps the page's links inside the WebView instead of the system browser.
        webView.webViewClient = WebViewClient()
        // Null when no earlier isAlexaLogin saw the page: the first status answer then brings it.
        load(intent.getStringExtra(KEY_CBL_URL))
        // A missing or unknown uuid gives null, and the screen ends as a failure before any
        // polling starts.
        val ip = DeviceDiscovery.findServiceByUuid(intent.getStringExtra(KEY_CBL_UUID) ?: "")?.ip
        if (ip == null) {
            post(RxBusEventType.ALEXA_LOGIN_FAILED)
            return
        }
        // The first check runs at once, then every 2 s. After 10 minutes takeUntil completes the
        // stream, and completion posts FAILED. concatMap runs one check at a time.
        polling = Observable.interval(0, POLL_SECONDS, TimeUnit.SECONDS)
            .takeUntil(Observable.timer(WAIT_MINUTES, TimeUnit.MINUTES))
            .concatMap { check(ip) }
            .subscribe(
                { type -> runOnUiThread { post(type) } },
                { },
                { runOnUiThread { post(RxBusEventType.ALEXA_LOGIN_FAILED) } }
            )
    }

    /**
     * One look at the speaker: states 2 and 3 are signed in, 4 is stopping; any other state (or no
     * answer) emits nothing and the wait goes on.
     */
    private fun check(ip: String): Observable<RxBusEventType> =
        DeviceRequest.isTokenRefreshing(ip)
            .concatMap { signedIn ->
                if (signedIn) {
                    // A refreshing token means the speaker is already signed in, so the sign-in
                    // status isn't asked for.
                    Observable.just(RxBusEventType.ALEXA_LOGIN_SUCCESS)
                } else {
                    DeviceRequest.getCblStatus(ip).concatMap { status ->
                        runOnUiThread { load(status.msg) }
                        if (status.state == CBLStatus.STOPPING) {
                            Observable.just(RxBusEventType.ALEXA_LOGIN_FAILED)
                        } else {
                            Observable.empty()
                        }
                    }
                }
            }
            .onErrorResumeNext(Observable.empty())

    private fun load(url: String?) {
        // Loads at most once, and only a URL containing "cbl-code", so later status answers don't
        // reload the page under the user. Null is ignored.
        if (!pageLoaded && url?.contains("cbl-code") == true) {
            pageLoaded = true
            webView.loadUrl(url)
        }
    }

    /** Posts the screen's one result and closes it. */
    private fun post(type: RxBusEventType) {
        // Only ever runs on the UI thread, so this flag alone keeps the result to one.
        if (posted) return
        posted = true
        // Stops polling before finishing, so no later check tries to post.
        polling?.dispose()
        LogManager.logDebug("alexa_tag", "CBLActivity result:$type")
        RxBus.instance.send(RxBusEvent(type, null))
        finish()
    }

    override fun onBackPressed() {
        // post calls finish, so the default back handling isn't needed.
        post(RxBusEventType.ALEXA_LOGIN_BACK)
    }

    override fun onDestroy() {
        // Also stops polling when the screen closes without a result; disposing twice does
        // nothing.
        polling?.dispose()
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        const val KEY_CBL_URL = "key_cbl_url"
        const val KEY_CBL_UUID = "key_cbl_uuid"
        private const val POLL_SECONDS = 2L
        private const val WAIT_MINUTES = 10L
    }
}
