/*
 * Bridges device setup to React Native by forwarding discovery changes to JS, asking a speaker to
 * join a chosen access point, then moving the phone onto that network and polling until the device
 * reappears. A typical JS flow is getApList, then connectAp, then isDeviceOnlineWithTimeOut.
 * connectAp stops discovery, and whichever phone-connection path connectPhone picks calls
 * startSearch again. State shared across calls is the retry counter, the last SSID and password,
 * and two separate disposable sets for polling. Every discovery call branches on
 * RuntimeFlags.isNsdEnabled.
 */
package com.galsaza.harmanbar.rn

import android.content.Intent
import android.net.wifi.ScanResult
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.blankj.utilcode.util.RomUtils
import com.facebook.react.ReactActivity
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.rxjava.rxlife.lifeOnMain
import com.zentalia.bonjour.model.ZentaLiaService
import com.zentalia.bonjour.presenter.LPServiceAddCallback
import com.zentalia.bonjour.presenter.LPServiceManager
import com.zentalia.bonjour.presenter.LPServiceRemoveCallback
import com.thanosfisherman.wifiutils.WifiUtils
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionScanResultsListener
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener
import com.thanosfisherman.wifiutils.wifiState.WifiStateListener
import com.galsaza.harmanbar.MainApplication
import com.galsaza.harmanbar.callback.LPServiceCallbackAdapter
import com.galsaza.harmanbar.manager.DeviceDiscovery
import com.galsaza.harmanbar.model.ApListResult
import com.galsaza.harmanbar.model.RNDeviceBean
import com.galsaza.harmanbar.nsd.NsdServiceManager
import com.galsaza.harmanbar.request.DeviceRequest
import com.galsaza.harmanbar.utils.ApListFilter
import com.galsaza.harmanbar.utils.AppUtil
import com.galsaza.harmanbar.utils.GsonUtil
import com.galsaza.harmanbar.utils.NetworkUtil
import com.galsaza.harmanbar.utils.RuntimeFlags
import com.galsaza.harmanbar.utils.SpUtil
import com.galsaza.harmanbar.utils.WifiConnect
import com.galsaza.harmanbar.utils.log.LogManager
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * RN相关的设备管理模块
 */
class RNSetupManager(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Holds the online-check polling; clearing it on success disposes the interval, so its
     * doOnComplete never resolves false afterwards.
     */
    private val mDisposable = CompositeDisposable()
    /**
     * May be null; every use goes through ?., so in non-NSD mode a null manager silently skips
     * start, stop and resolve calls.
     */
    private val serviceManager: LPServiceManager? = MainApplication.instance.serviceManager
    private val NOTIFY_KEY = "LPDeviceListChanged"
    /**
     * Prefix for stored passwords: the key is prefix plus SSID, e.g. SSID "Home" is stored under
     * "ssid_keyHome".
     */
    private val SSID_KEY = "ssid_key"
    /**
     * Counts wifiUtilConnect attempts; connectAp resets it to 0 before connectPhone, and the
     * failure handler retries only while it is below 2.
     */
    private var connectTimes: Int = 0
    /**
     * Set only on the Android Q+ path and persisted only once isDeviceOnlineWithTimeOut sees the
     * device online.
     */
    private var lastSsid: String? = null
    private var lastPwd: String? = null
    /**
     * Kept apart from mDisposable so that getApList clearing its polling does not cancel an online
     * check in progress.
     */
    private val apListDisposable = CompositeDisposable()

    /**
     * Both backends emit the whole device list JSON on every add or remove, not the single
     * service; the NSD adapter calls super first to keep its base handling.
     */
    init {
        if (RuntimeFlags.isNsdEnabled) {
            NsdServiceManager.getInstance().setServiceCallback(object : LPServiceCallbackAdapter() {
                override fun LPServiceAdd(service: ZentaLiaService?) {
                    super.LPServiceAdd(service)
                    sendEvent(NOTIFY_KEY, DeviceDiscovery.getInstance().getDeviceListJson())
                }

                override fun LPServiceRemove(service: ZentaLiaService?) {
                    super.LPServiceRemove(service)
                    sendEvent(NOTIFY_KEY, DeviceDiscovery.getInstance().getDeviceListJson())
                }
            })
        } else {
            serviceManager?.setServiceAddCallback(object : LPServiceAddCallback {
                override fun LPServiceAdd(service: ZentaLiaService?) {
                    sendEvent(NOTIFY_KEY, DeviceDiscovery.getInstance().getDeviceListJson())
                }
            })
            serviceManager?.setServiceRemoveCallback(object : LPServiceRemoveCallback {
                override fun LPServiceRemove(service: ZentaLiaService?) {
                    sendEvent(NOTIFY_KEY, DeviceDiscovery.getInstance().getDeviceListJson())
                }
            })
        }
    }

    override fun getName(): String {
        return "RNSetupManager"
    }

    private fun sendEvent(eventName: String, value: Any?) {
        // Events raised before the JS bridge is active are dropped, so JS should call
        // LPGetDeviceList to fetch the current list instead of relying on events alone.
        if (!reactContext.hasActiveCatalystInstance()) {
            return
        }
        reactContext.getJSModule<DeviceEventManagerModule.RCTDeviceEventEmitter>(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
        )
            .emit(eventName, value)
    }
    @ReactMethod
    fun LPGetDeviceList(promise: Promise) {
        promise.resolve(DeviceDiscovery.getInstance().getDeviceListJson())
    }

    @ReactMethod
    fun connectAp(ssid: String, pwd: String, apListItemJson: String, promise: Promise) {
        val ip = getOperateIp()
        val apItem = GsonUtil.parseJsonToBean<ApListResult.ApList>(apListItemJson, ApListResult.ApList::class.java)
        DeviceRequest.connectAp(ip, pwd, apItem!!).lifeOnMain(reactContext.currentActivity as ReactActivity)
            .subscribe(Consumer {
                LogManager.logDebug(
                    "LogTag",
                    "connectAp result: $it"
                )
                // Resolves before the phone changes network, so true only means the device
                // accepted the join request.
                promise.resolve(true)
                // Discovery is stopped while the phone switches networks; each connectPhone branch
                // restarts it.
                stopSearch()
                connectTimes = 0
                connectPhone(ssid, pwd)
            }, ConnectApErrorConsumer(promise))
    }

    private class ConnectApErrorConsumer(private val promise: Promise) : Consumer<Throwable> {
        override fun accept(throwable: Throwable?) {
            LogManager.logVerbose("LogTag", "connectAp error: $throwable")
            promise.resolve(false)
        }
    }

    private fun getOperateIp(): String {
        val deviceList: List<RNDeviceBean> = DeviceDiscovery.getInstance().getDevicesWithModel()
        val operateDevice = DeviceDiscovery.getInstance().getOperateDevice() ?: if (deviceList.size > 0) deviceList[0] else null
        return operateDevice?.ip ?: NetworkUtil.getLocalIpAddress()
    }

    /**
     * Scans and connects to the scan result whose SSID matches, with a 20 s timeout. On success it
     * restarts discovery and saves the password. On failure: first call sets connectTimes to 1, 1
     * < 2 retries, second sets 2, then only startSearch runs.
     */
    private fun wifiUtilConnect(ssid: String, pwd: String) {

        connectTimes++
        LogManager.logDebug("LogTag", "connectPhone $ssid $connectTimes")
        WifiUtils.withContext(AppUtil.getContext())
            .connectWithScanResult(pwd, SsidScanResultListener(ssid))
            .setTimeout(20000)
            .onConnectionResult(object : ConnectionSuccessListener {
                override fun success() {
                    LogManager.logDebug("LogTag", "connectPhone success")
                    startSearch()
                    SpUtil.putString(SSID_KEY + ssid, pwd)
                }

                override fun failed(errorCode: ConnectionErrorCode) {
                    LogManager.logVerbose("LogTag", "connectPhone failed $errorCode")
                    if (connectTimes < 2)
                        wifiUtilConnect(ssid, pwd)
                    else
                        startSearch()
                }
            }).start()

    }

    private fun connectPhone(ssid: String, pwd: String) {

        // Android Q+ uses WifiConnect. Xiaomi below Q skips connecting and only restarts
        // discovery. Every other device goes through wifiUtilConnect with retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiConnect.connect(AppUtil.getContext(), ssid, pwd, object : WifiConnect.CallBack {
                override fun connectResult(connected: Boolean) {
                    LogManager.logDebug("LogTag", "connectPhone > P result:$connected")
                    // On failure Wi-Fi is switched off and re-enabled 4 s later by
                    // EnableWifiRunnable; discovery restarts and the credentials are recorded
                    // whether or not the connection succeeded.
                    if (!connected) {
                        // toggle Wi-Fi off and back on after a short delay
                        WifiUtils.withContext(AppUtil.getContext()).disableWifi()
                        Handler(Looper.getMainLooper()).postDelayed(EnableWifiRunnable, 4000)
                    }
                    startSearch()
                    lastSsid = ssid
                    lastPwd = pwd
                }
            })
        } else if (RomUtils.isXiaomi()) {
            LogManager.logDebug("LogTag", "connectPhone isXiaomi just search")
            startSearch()
        } else {
            wifiUtilConnect(ssid, pwd)
        }

    }

    /**
     * Starting a new call clears any earlier polling. The same device IP is queried up to four
     * times, at 0, 6, 12 and 18 s.
     */
    @ReactMethod
    fun getApList(promise: Promise) {
        val ip = getOperateIp()
        apListDisposable.clear()
        // Resolves null once the polling and every request it started have ended without a list.
        val pending = AtomicInteger(5)
        // up to 4 requests, 6 seconds apart
        apListDisposable.add(io.reactivex.Observable.intervalRange(0L, 4L, 0L, 6L, TimeUnit.SECONDS, Schedulers.io())
            .doOnComplete { if (pending.decrementAndGet() == 0) promise.resolve(null) }
            .subscribe { index ->
                DeviceRequest.getApList(ip)
                    .filter { !it.aplist.isNullOrEmpty() }
                    .map { ApListFilter.filterApList(it) }
                    .map { GsonUtil.parseBeanToJson(it) }
                    .doFinally { if (pending.decrementAndGet() == 0) promise.resolve(null) }
                    .subscribe({ result ->
                        LogManager.logDebug("LogTag", "getApList $index result: $result")
                        promise.resolve(result)
                        // Only the interval is in the set, so clearing stops further ticks, but
                        // requests already in flight keep running. Without the interval's
                        // completion decrement, the count can no longer reach 0.
                        apListDisposable.clear()
                    }) {
                        LogManager.logVerbose("LogTag", "getApList error: $it")
                        // A single failing request resolves null at once, without waiting for the
                        // other attempts.
                        promise.resolve(null)
                        apListDisposable.clear()
                    }

            })
    }

    @ReactMethod
    fun getSSID(promise: Promise) {
        val ssid = NetworkUtil.getSsid(reactContext)
        LogManager.logDebug("LogTag", "getSSID $ssid")
        promise.resolve(ssid)
    }

    @ReactMethod
    fun getSSIDPwd(ssid: String, promise: Promise) {
        // Returns an empty string when no password was saved for this SSID.
        val pwd = SpUtil.getString(SSID_KEY + ssid, "")
        LogManager.logDebug("LogTag", "getSSIDPwd: $ssid")
        promise.resolve(pwd)
    }

    @ReactMethod
    fun isDeviceOnline(promise: Promise) {
        val isOnline = DeviceDiscovery.getInstance().isDeviceOnline
        LogManager.logDebug("LogTag", "isDeviceOnline $isOnline")
        promise.resolve(isOnline)
    }

    @ReactMethod
    fun isDeviceOnlineWithTimeOut(promise: Promise) {
        LogManager.logDebug("LogTag", "isDeviceOnlineWithTimeOut ...")
        val start = System.currentTimeMillis()
        // after 10 seconds, check every 3 seconds, at most 40 times
        mDisposable.add(io.reactivex.Observable.intervalRange(0L, 40L, 10L, 3L, TimeUnit.SECONDS, Schedulers.io())
            .doOnComplete {
                LogManager.logDebug("LogTag", "isDeviceOnlineWithTimeOut 设备上线超时")
                promise.resolve(false)
            }
            .map { DeviceDiscovery.getInstance().isDeviceOnline }
            .filter { it }
            .filter { !isZentaliaAp() }
            .subscribe {
                if (lastSsid?.isNotEmpty() == true) {
                    // Saves the password from the Q+ path only now, once the device is confirmed
                    // back online.
                    SpUtil.putString(SSID_KEY + lastSsid, lastPwd)
                }
                LogManager.logDebug("LogTag", "isDeviceOnlineWithTimeOut 设备成功上线 ${System.currentTimeMillis() - start}")
                promise.resolve(true)
                // Stops the interval so the timeout branch cannot also resolve false.
                mDisposable.clear()
            })
    }

    @ReactMethod
    fun isZentaliaAp(callback: Callback) {
        val disposable = CompositeDisposable()
        disposable.add(io.reactivex.Observable.intervalRange(0L, 10L, 0L, 1L, TimeUnit.SECONDS, Schedulers.io())
            .doOnComplete {
                callback.invoke(false)
                disposable.dispose()
            }
            .subscribe {
                val isAp = isZentaliaAp()
                LogManager.logDebug("LogTag", "isZentaliaAp $it $isAp")
                if (isAp) {
                    callback.invoke(
                        true,
                        DeviceDiscovery.getInstance().getOperateDeviceJson()
                    )
                    disposable.dispose()
                } else if (it == 4L) {
                    LogManager.logDebug("LogTag", "5s未找到设备, try research and get apList")
                    startSearchConfig()
                    DeviceRequest.getApList(NetworkUtil.getLocalIpAddress()).subscribe(
                        { result -> LogManager.logDebug("LogTag", "5s后 getApList $result") },
                        {}
                    )
                }
            })
    }

    /**
     * True when the phone's local IP equals a discovered device's IP. As a side effect it makes
     * that device the operate device, which later changes what getOperateIp returns.
     */
    private fun isZentaliaAp(): Boolean {
        val currIP = NetworkUtil.getLocalIpAddress()
        val deviceList: List<RNDeviceBean> = DeviceDiscovery.getInstance().getDevicesWithModel()
        val current = deviceList.firstOrNull { currIP == it.ip }
        LogManager.logDebug("LogTag", "isZentaliaAp ip:$currIP  deviceList:$deviceList")
        if (current != null) {
            DeviceDiscovery.getInstance().setOperateDevice(current)
        }
        return current != null
    }


    @ReactMethod
    fun reResolveDevice(ip: String) {
        if (RuntimeFlags.isNsdEnabled) {
            NsdServiceManager.getInstance().resume()
        } else {
            serviceManager?.resolveAll()
        }
    }

    @ReactMethod
    fun startSearch() {
        if (RuntimeFlags.isNsdEnabled) {
            MainApplication.instance.startNsdDiscovery()
        } else {
            MainApplication.instance.startLpServiceManager()
        }
    }

    @ReactMethod
    fun startSearchConfig() {
        if (!RuntimeFlags.isNsdEnabled) {
            serviceManager?.stop()
            serviceManager?.setManufacturer(null)
            serviceManager?.start("_mfi-config._tcp")
        }
    }

    /**
     * Not exposed to JS; connectAp calls it before moving the phone.
     */
    fun stopSearch() {
        if (RuntimeFlags.isNsdEnabled) {
            MainApplication.instance.stopDiscoveryOnExit()
        } else {
            serviceManager?.stop()
        }
    }

    @ReactMethod
    fun toSystemSetting() {
        val intent = Intent()
        intent.action = Settings.ACTION_WIFI_SETTINGS;
        // reactContext is an application context, and Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent)
    }

    /**
     * Posted by connectPhone 4 s after Wi-Fi is disabled; the enable result is only logged.
     */
    private object EnableWifiRunnable : Runnable {
        object EnableWifiResultListener : WifiStateListener {
            override fun isSuccess(isSuccess: Boolean) {
                LogManager.logDebug("LogTag", "enableWifi result:$isSuccess")
            }
        }

        override fun run() {
            WifiUtils.withContext(AppUtil.getContext()).enableWifi(EnableWifiResultListener)
        }
    }

    private class SsidScanResultListener(private val ssid: String?) : ConnectionScanResultsListener {
        /**
         * Returns the first scan result whose SSID exactly equals the target, or null when it is
         * not in the scan.
         */
        override fun onConnectWithScanResult(scanResults: List<ScanResult>): ScanResult? {
            val currScanResult = scanResults.firstOrNull { it.SSID == ssid }
            LogManager.logDebug("LogTag", "getApList: $scanResults")
            LogManager.logDebug("LogTag", "getApList size: ${scanResults.size} $currScanResult")
            return currScanResult
        }
    }

}
