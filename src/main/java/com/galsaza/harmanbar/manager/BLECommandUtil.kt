/*
 * Sends a numbered command over the app's BLE manager and suspends until a notification with the
 * same code answers, returning its text or an empty string. All public senders go through
 * suspendSendCommand, which returns "" at once without a manager, device or connection, then hands
 * its continuation to writeBleCommand. That method registers a CommandResponseListener before
 * writing and retries failed writes after one second. Whichever path finishes first resumes the
 * continuation, and later paths check isActive first. failedCount is shared by every call and
 * reset by any successful write.
 */
package com.galsaza.harmanbar.manager

import com.lp.ble.BLECharacteristicChangedListener
import com.lp.ble.BLEServiceManager
import com.lp.ble.BLEWriteListener
import com.lp.ble.protocol.BleDeviceInfo
import com.galsaza.harmanbar.MainApplication
import com.galsaza.harmanbar.utils.log.LogManager
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import kotlin.coroutines.resume

object BLECommandUtil {

  /**
   * Consecutive write failures across all commands; once it passes 10, each further failure gives
   * up at once.
   */
  private var failedCount: Int = 0

  suspend fun sendCommand(cmdCode: Int): String {
    return sendBleCommand(cmdCode, "")
  }

  suspend fun sendBleCommand(cmdCode: Int, cmd: String): String {
    // A timeout yields null here, which callers receive as "".
    return suspendSendCommand(cmdCode, cmd, null) ?: ""
  }

  suspend fun sendGetBleCommand(cmdCode: Int, cmd: String): String {
    // cmd becomes the JSON key to read from the reply, while an empty payload is written.
    return suspendSendCommand(cmdCode, "", cmd) ?: ""
  }

  private suspend fun suspendSendCommand(cmdCode: Int, cmd: String, key: String?): String? {
    // stays null when no answer arrives within the timeout
    var finalValue: String? = null
    // After 12 seconds the inner suspension is cancelled and finalValue stays null.
    withTimeoutOrNull(12000L) {
      finalValue = suspendCancellableCoroutine<String?> { continuation ->
        val codeHex = "0x%04X".format(cmdCode)
        LogManager.logWarning("LogTag", "sendBleCommand " + codeHex + "-" + cmd)
        val bleConnector: BLEServiceManager? = MainApplication.instance.bleManager
        val lastBLEDevice: BleDeviceInfo? = BleDeviceCache.instance.lastDevice
        if (bleConnector == null || lastBLEDevice == null) {
          LogManager.logWarning("LogTag", "bleConnector" + bleConnector + "  lastBLEDevice:" + lastBLEDevice)
          continuation.resume("")
          return@suspendCancellableCoroutine
        }
        val connected = bleConnector.isConnected
        LogManager.logWarning("LogTag", "sendBleCommand connected: $connected")
        if (!connected) {
          continuation.resume("")
          return@suspendCancellableCoroutine
        }
        writeBleCommand(cmdCode, cmd, key, continuation)
      }
    }
    return finalValue
  }
  private fun writeBleCommand(
    cmdCode: Int,
    cmd: String,
    key: String?,
    continuation: CancellableContinuation<String?>
  ) {
    val bleConnector = MainApplication.instance.bleManager
    val codeHex = "0x%04X".format(cmdCode)
    val responseListener = CommandResponseListener(cmdCode, bleConnector, codeHex, continuation, key)
    bleConnector.addCharacteristicChangedListener(responseListener)
    // Per-command failure count: the first two failures retry and the third gives up, so at most
    // three writes happen per command.
    var failTime = 0
    val writeListener: BLEWriteListener = object : BLEWriteListener {
      override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        LogManager.logWarning("LogTag", "onWriteSuccess code:" + codeHex + " " + cmd)
        failedCount = 0
      }
      override fun onWriteFailure(exception: Exception?) {
        LogManager.logVerbose("LogTag", "onWriteFailure code:" + codeHex + " " + exception + " failTime:" + failTime)
        failedCount++
        failTime++
        if (failedCount > 10) {
          LogManager.logVerbose("LogTag", "onWriteFailure failedCount:" + failedCount)
          bleConnector.removeCharacteristicChangedListener(responseListener)
          if (continuation.isActive) continuation.resume("")
          return
        }
        if (failTime > 2) {
          bleConnector.removeCharacteristicChangedListener(responseListener)
          if (continuation.isActive) continuation.resume("")
          return
        }
        // Captures this anonymous listener so the retry reports to the same counters.
        val writeListener = this
        // Retries the same code and payload after one second, on a coroutine outside the caller's
        // scope.
        GlobalScope.launch {
          delay(1000)
          bleConnector.writeCommand(cmdCode, cmd, writeListener)
        }
      }
    }
    bleConnector.writeCommand(cmdCode, cmd, writeListener)
  }

  class CommandResponseListener(
    private val cmdCode: Int,
    private val bleManager: BLEServiceManager,
    private val codeHex: String,
    private val continuation: CancellableContinuation<String?>,
    private val keyInResult: String?
  ) :
    BLECharacteristicChangedListener {
    /**
     * Notifications for other codes are ignored; on the first match the listener removes itself,
     * so it answers only once.
     */
    override fun onCharacteristicChanged(code: Int, result: String) {
      if (code == cmdCode) {
        bleManager.removeCharacteristicChangedListener(this)
        LogManager.logWarning("LogTag", "onCharacteristicChanged " + codeHex + " " + continuation.isActive + " result:" + result)
        var jsonResult = result
        try {
          val jsonObj = JSONObject(result)
          // The "result" field wins over keyInResult, e.g. {"result":"ok","vol":"5"} with key
          // "vol" yields "ok".
          if (jsonObj.has("result"))
            jsonResult = jsonObj.getString("result")
          else if (keyInResult?.isNotEmpty() == true && jsonObj.has(keyInResult))
            jsonResult = jsonObj.getString(keyInResult)
        } catch (e: Exception) {
          // not JSON: hand back the raw result
        }
        // The timeout or a write failure may already have ended the continuation, so resume only
        // while it is active.
        if (continuation.isActive) continuation.resume(jsonResult)
      }
    }
  }
}
