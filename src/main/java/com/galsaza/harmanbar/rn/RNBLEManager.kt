/*
 * Exposes Bluetooth LE scanning, GATT connection and Wi-Fi setup to React Native as the
 * RNBLEManager module, answering JS through callbacks, promises and device events. Scan results go
 * into the shared BleDeviceCache, are serialized by toRNBLEList and pushed as list events.
 * connectBLE then looks the device up in that cache, so a scan must have found it first. The
 * connector is shared with MainApplication.instance.bleManager, and gattListener reports outcomes
 * through the saved connectCallback, connectStatus, events and RxBus. Wi-Fi and device-info
 * requests are sent with BLECommandUtil on coroutines, while a receiver registered and
 * unregistered with the host lifecycle forwards adapter on/off changes.
 */
package com.galsaza.harmanbar.rn

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.lp.ble.BLEGattListener
import com.lp.ble.BLEScanListener
import com.lp.ble.BLEScanManager
import com.lp.ble.BLEServiceManager
import com.lp.ble.config.GattConfig
import com.lp.ble.config.ScanConfig
import com.lp.ble.protocol.BleDeviceInfo
import com.galsaza.harmanbar.MainApplication
import com.galsaza.harmanbar.manager.BLECommandUtil
import com.galsaza.harmanbar.manager.BLESetupManager
import com.galsaza.harmanbar.manager.BleDeviceCache
import com.galsaza.harmanbar.model.ApListResult
import com.galsaza.harmanbar.model.LPBLEDevice
import com.galsaza.harmanbar.utils.ApListFilter
import com.galsaza.harmanbar.utils.AppUtil
import com.galsaza.harmanbar.utils.GsonUtil
import com.galsaza.harmanbar.utils.NetworkUtil
import com.galsaza.harmanbar.utils.RuntimeFlags
import com.galsaza.harmanbar.utils.log.LogManager
import com.galsaza.harmanbar.utils.rxbus.RxBus
import com.galsaza.harmanbar.utils.rxbus.RxBusEvent
import com.galsaza.harmanbar.utils.rxbus.RxBusEventType
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Holds request state (saved callbacks, answered flag, connect MAC) only for the most recent call
 * of each kind, since every new call overwrites it.
 */
@Suppress("unused")
class RNBLEManager(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    private val scanner = BLEScanManager.getInstance()

    /**
     * Starts from the application-wide connector, so a connection made earlier is visible here;
     * connectBLE replaces both this field and the application copy together.
     */
    private var bleConnector: BLEServiceManager? = MainApplication.instance.bleManager

    private val bluetoothStateReceiver: BluetoothStateReceiver by lazy {
        BluetoothStateReceiver()
    }

    /**
     * Tracks whether bluetoothStateReceiver is registered, so lifecycle callbacks never register
     * it twice or unregister it when it is absent.
     */
    private var receiverRegistered = false
    private var connectWlanCallback: Callback? = null
    private var wlanCallback: Callback? = null
    /**
     * Set once connectWLAN has answered its callback, so whichever of success or failure comes
     * first wins and the other is dropped.
     */
    var connectWlanAnswered = false
    /**
     * 0 after a successful connection, 1 after a disconnect, and 2 at construction and whenever a
     * connection attempt starts.
     */
    var connectStatus: Int

    init {
        scanner.setScanConfig(ScanConfig.Builder().setEnabled(false).build())
        // Every discovered device passes this filter, so all scan results reach startScan's
        // listener.
        scanner.setDeviceFilter(AcceptAllDeviceFilter)
        connectStatus = 2
        // Hooks onHostResume/onHostDestroy, which keep the receiver registration paired with the
        // host's life.
        reactContext.addLifecycleEventListener(this)
        //注册蓝牙广播
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Unregistered in onHostDestroy and registered again when a new host resumes; a second
        // unregister would throw IllegalArgumentException.
        reactContext.registerReceiver(bluetoothStateReceiver, filter)
        receiverRegistered = true
    }

    override fun getName(): String {
        return "RNBLEManager"
    }

    @ReactMethod
    fun isConnectBLE(callback: Callback) {
        // Null when no connector exists yet, and JS then receives null rather than false.
        val isConnected = bleConnector?.isConnected()
        LogManager.logDebug("BLE_TAG", "isConnectBLE $isConnected")
        callback.invoke(isConnected)
    }

    /**
     * 开始扫描设备
     */
    @ReactMethod
    fun startScan(promise: Promise) {
        LogManager.logDebug("BLE_TAG", "startScan...")
        // The shared cache is cleared before scanning, so the list sent to JS holds only devices
        // seen in this scan, and connectBLE can only reach those.
        val deviceCache = BleDeviceCache.instance
        //清空PeripheralCache
        deviceCache.devices.clear()
        stopScan() // 扫描之前先停止扫描
        // 开始扫描
        scanner.startScan(object : BLEScanListener {
            override fun onScanFailed(status: Int) {
                // The promise gets 1 when the scan fails; once results arrive it is resolved with
                // 0.
                promise.resolve(1)
            }

            override fun onScanResult(device: BleDeviceInfo) {
                promise.resolve(0)
                // The cache key is the lowercase colon-separated MAC from toMac; a null or empty
                // address yields an empty key, and that result is dropped.
                val mac = toMac(device.mac)
                //如果当前设备mac为空，则直接丢弃
                if (mac.isEmpty()) return

                deviceCache.putDevice(mac, device)
                // Each result re-serializes and emits the whole cached list, not just the new
                // device, so JS can replace its list on every event.
                val jsonArr = toRNBLEList()
                LogManager.logDebug("BLE_TAG", "onScanResult $jsonArr")
                sendEvent("LPBLEListChangedNotify", jsonArr)
            }

            // Nothing is emitted when the scan ends; the last list event stands.
            override fun onScanFinished() {
            }
        })
    }

    @ReactMethod
    fun stopScan() {
        LogManager.logDebug("BLE_TAG", "stopScan")
        scanner.stopScan()
    }

    @ReactMethod
    fun getBLEDeviceList(promise: Promise) {
        // Returns the current cache contents without scanning; after startScan clears the cache,
        // this is empty until results arrive.
        promise.resolve(toRNBLEList())
    }

    // ----------------------------------------------------------------------------------------------------------------
    //WiFi相关
    @ReactMethod
    fun getWLANList(callback: Callback) {
        LogManager.logDebug("BLE_TAG", "getWLANList ")
        // Each request replies to its own caller.
        wlanCallback = callback
        // Mock mode answers from the phone's current Wi-Fi instead of the device: one AP entry
        // built from the connected network's BSSID and its unquoted SSID, which is also
        // hex-encoded, then run through the same ApListFilter as a real reply.
        if (RuntimeFlags.isMockMode()) {
            val currentWifiInfo = NetworkUtil.currentWifiInfo()
            val currentAp = ApListResult.ApList(
                "", currentWifiInfo?.bssid, "",
                "", "", "", AppUtil.bytesToHex(AppUtil.stripQuotes(currentWifiInfo?.ssid)),
                AppUtil.stripQuotes(currentWifiInfo?.ssid)
            )
            val modelList = mutableListOf(currentAp)
            val jsonString = GsonUtil.parseBeanToJson(ApListResult("success", modelList))
            val apListJson = ApListFilter.filterApListToJson(jsonString)
            wlanCallback?.invoke(apListJson)
            // Scanning stops once a network list has been delivered, in both the mock and the real
            // path.
            stopScan()
            return
        }

        // The command runs on a GlobalScope coroutine, so the callback is invoked off the calling
        // thread once the reply arrives.
        GlobalScope.launch {
            val opCode = 4103
            val response = BLECommandUtil.sendCommand(opCode)
            // 需要判空
            if (response.isEmpty()) {
                // An empty reply is passed back unchanged and scanning continues; only a non-empty
                // reply is filtered and stops the scan.
                callback.invoke(response)
            } else {
                val filterJson = ApListFilter.filterApListToJson(response)
                LogManager.logDebug("BLE_TAG", "getWLANList filterJson=$filterJson")
                callback.invoke(filterJson)
                stopScan()
            }
        }

    }

    @ReactMethod
    fun getDeviceInfo(callback: Callback) {
        if (RuntimeFlags.isMockMode()) {
            // Mock mode always answers with an empty JSON object.
            callback.invoke("{}")
            return
        }
        val opCode = 4097
        GlobalScope.launch {
            // An empty reply is replaced by "{}", so JS receives an empty JSON object instead of
            // an empty string.
            val response = BLECommandUtil.sendCommand(opCode)
            //有坑，需要判空
            val result = response.ifEmpty {
                "{}"
            }
            LogManager.logDebug("BLE_TAG", "getDeviceInfo result=$result")
            callback.invoke(result)
        }

    }

    //发送手机连接网络信息
    @ReactMethod
    fun connectWLAN(apJson: String, callback: Callback) {
        // Only the latest callback is kept; the listener below reads this field at the time it
        // answers.
        connectWlanCallback = callback
        LogManager.logDebug("BLE_TAG", "addr=$connectWlanCallback connectWLAN apJson=$apJson")
        // Reset on each call so the new setup can answer once.
        connectWlanAnswered = false
        val setupManager = BLESetupManager(object : BLESetupManager.BLESetupListener {
            override fun onSuccess(deviceInfo: String?) {
                if (connectWlanAnswered) return
                connectWlanAnswered = true
                LogManager.logDebug(
                    "BLE_TAG",
                    "addr=$connectWlanCallback connectWLAN onSuccess:deviceInfo=$deviceInfo"
                )
                // Success passes 0 plus the device info string; failure passes only the error
                // code.
                connectWlanCallback?.invoke(0, deviceInfo)
            }

            override fun onFailure(code: Int, e: Exception?) {
                if (connectWlanAnswered) return
                connectWlanAnswered = true
                LogManager.logDebug(
                    "BLE_TAG",
                    "addr=$connectWlanCallback connectWLAN onFailure:code=$code,e=$e"
                )
                connectWlanCallback?.invoke(code)
            }
        })
        setupManager.startSetup(apJson)
        // The timeout is started after startSetup; any answer after the first is discarded through
        // connectWlanAnswered.
        setupManager.startTimeout()
    }

    // ----------------------------------------------------------------------------------------------------------------
    // 设备连接相关
    @ReactMethod
    fun connectBLE(mac: String, callback: Callback) {
        LogManager.logDebug("BLE_TAG", "connectBLE $mac")
        // 获取 BleDeviceCache 的单例实例
        val bleDeviceCache = BleDeviceCache.instance
        // 获取当前地址对应的外设
        val device = bleDeviceCache.getDevice(mac)
        // Only MACs already in the cache from startScan can connect; any other MAC gets 1
        // immediately.
        if (device != null) {
            // 保存连接信息
            connectCallback = callback
            connectMac = mac
            // 确保在连接之前断开任何已存在的连接
            bleConnector?.disconnect()

            // A fresh connector is built for the cached device with the data service and
            // characteristic UUIDs, then stored in MainApplication so bleManager there refers to
            // the same connector as this module.
            bleConnector = BLEServiceManager(device).apply {
                setConfig(
                    GattConfig.Builder()
                        .setCharacteristicUuid("65786365-6C70-6F69-6E74-2E636F6D0002") // 用于数据传输的 Characteristic UUID
                        .setServiceUuid("65786365-6C70-6F69-6E74-2E636F6D0000") // 用于数据传输的 服务 UUID
                        .build()
                )
                MainApplication.instance.bleManager = this
            }
            // 开始连接设备
            bleConnector?.connect(gattListener)
        } else {
            callback.invoke(1)
        }
    }

    @ReactMethod
    fun disconnectBLE() {
        LogManager.logDebug("BLE_TAG", "disconnectBLE")
        // 确保在尝试断开连接之前不为空
        bleConnector?.disconnect()
    }

    // 连接结果回调
    var connectCallback: Callback? = null
    /**
     * Set by connectBLE and read in onConnectSuccess to mark that device as the last selected one;
     * a null value passes an empty string.
     */
    var connectMac: String? = null

    // GATT 连接监听器
    private val gattListener: BLEGattListener = object : BLEGattListener {
        // Answers the saved callback with 0 and clears it, so a later failure callback cannot
        // answer the same request again. It then stops scanning, emits BLE_CONNECT_STATUS 0 and
        // sends BLE_CONNECT_SUCCESS on RxBus.
        override fun onConnectSuccess(gatt: BluetoothGatt?, status: Int) {
            LogManager.logDebug("BLE_TAG", "onConnectSuccess status:$status")
            // 缓存连接成功的设备信息
            BleDeviceCache.instance.selectLastDevice(connectMac ?: "")
            // 通知前端连接成功
            connectCallback?.invoke(0)
            connectCallback = null
            scanner.stopScan()
            sendEvent("BLE_CONNECT_STATUS", 0)
            connectStatus = 0
            RxBus.instance.send(RxBusEvent(RxBusEventType.BLE_CONNECT_SUCCESS, null))
        }

        // onConnectFail and onFailed both answer 1 and clear the callback, so whichever fires
        // first answers; neither emits a status event or changes connectStatus.
        override fun onConnectFail(e: Exception?) {
            LogManager.logDebug("BLE_TAG", "onConnectFail $e ")
            // 通知前端连接失败
            connectCallback?.invoke(1)
            connectCallback = null
        }

        // Emitted for both active and passive disconnects.
        override fun onDisConnected(isActiveDisConnected: Boolean, gatt: BluetoothGatt?, status: Int) {
            LogManager.logVerbose("BLE_TAG", "onDisConnected isActiveDisConnected:$isActiveDisConnected status:$status")
            sendEvent("BLE_CONNECT_STATUS", 1)
            connectStatus = 1
        }

        override fun onFailed(failCode: Int, info: String?) {
            LogManager.logDebug("BLE_TAG", "onFailed $failCode:$info ")
            // 通知前端连接失败
            connectCallback?.invoke(1)
            connectCallback = null
        }

        // No event is sent here; only connectStatus changes back to 2.
        override fun onStartConnect() {
            LogManager.logDebug("BLE_TAG", "onStartConnect")
            connectStatus = 2
        }
    }

// ----------------------------------------------------------------------------------------------------------------
// Activity 生命周期回调

    override fun onHostResume() {
        // Re-registers after onHostDestroy when a new host resumes; the flag makes repeated
        // resumes do nothing.
        if (receiverRegistered) return
        reactContext.registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        receiverRegistered = true
    }

    override fun onHostPause() {}

    override fun onHostDestroy() {
        // Guarded by the flag, so a second destroy does nothing.
        if (!receiverRegistered) return
        reactContext.unregisterReceiver(bluetoothStateReceiver)
        receiverRegistered = false
    }

// ----------------------------------------------------------------------------------------------------------------
// BluetoothStateReceiver for detecting Bluetooth state changes

    inner class BluetoothStateReceiver : BroadcastReceiver() {
        // 定义事件名称
        private val eventName = "LPBLEStateChangeNotify"

        /**
         * Declared inner so it can call sendEvent. Only the settled states are forwarded, OFF as 0
         * and ON as 1; the turning-on and turning-off states, and a missing extra (the default 0
         * matches neither constant), send nothing.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (intent != null && action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        LogManager.logDebug("BLE_TAG", "BT STATE OFF")
                        // 发送蓝牙关闭事件
                        sendEvent(eventName, 0)
                    }
                    BluetoothAdapter.STATE_ON -> {
                        LogManager.logDebug("BLE_TAG", "BT STATE ON")
                        // 发送蓝牙开启事件
                        sendEvent(eventName, 1)
                    }
                }
            }
        }
    }

// ----------------------------------------------------------------------------------------------------------------
// Helpers

    // 将字节数组转换为以冒号分隔的 MAC 字符串
    fun toMac(bytes: ByteArray?): String {
        // Formats each byte as two lowercase hex digits joined by colons, with negative bytes
        // printed as unsigned. For example, [0x0A, 0xFF] gives "0a:ff", a 6-byte address gives 17
        // characters, and null or empty input gives "".
        val sb = StringBuilder(18)
        bytes?.forEach { b ->
            if (sb.isNotEmpty()) sb.append(":")
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }

    //转换为CLIENT RN BLE列表
    @Synchronized
    fun toRNBLEList(): String {
        // Synchronized so scan callbacks and getBLEDeviceList calls on this module never build the
        // list at the same time; each cached device becomes an LPBLEDevice with its name, MAC key,
        // the constant 1 and a model label.
        val list = ArrayList<LPBLEDevice>()
        val mapDevice = BleDeviceCache.instance.devices
        // Both branches give the same key for entries stored by startScan, since it keys the cache
        // by toMac(device.mac); the other branch recomputes that key from the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mapDevice.forEach { entry ->
                val key = entry.key
                val device = entry.value
                val jblModel = getJBLModel(device.deviceName)
                list.add(LPBLEDevice(device.device.name, key, 1, jblModel))
            }
        } else {
            mapDevice.values.forEach { device ->
                val jblModel = getJBLModel(device.deviceName)
                val key = toMac(device.mac)
                list.add(LPBLEDevice(device.device.name, key, 1, jblModel))
            }
        }
        return GsonUtil.parseBeanToJson(list)
    }

    /**
     * Upper-cases the product ID before matching, so "2f08" matches like "2F08"; "8120" and "2F08"
     * share one label, and any other ID gives an empty string.
     */
    private fun getJBLModel(productID: String): String = when (productID.uppercase(Locale.getDefault())) {
        "8120", "2F08" -> "JBL Bar 5.1"
        "8220" -> "JBL Bar 5.0"
        else -> ""
    }

// ----------------------------------------------------------------------------------------------------------------
// Event Sending Helper

    private fun sendEvent(eventName: String, params: Any?) {
        // Events are dropped while the context has no active catalyst instance.
        if (!reactContext.hasActiveCatalystInstance()) return
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

}
