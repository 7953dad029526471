package com.galsaza.harmanbar.manager

import com.galsaza.harmanbar.utils.log.LogManager
import com.lp.ble.protocol.PacketCodec
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 蓝牙配网：把选中的网络（apJson）发给已连接的音响，音响用它加入网络。
 * The speaker answers the join command with its device information JSON once it has joined, or with a
 * `{"result": ...}` error, which BLECommandUtil hands back as the bare result text. The listener hears exactly once:
 * success, failure, or the timeout.
 */
class BLESetupManager(private val listener: BLESetupListener) {

    interface BLESetupListener {
        fun onSuccess(deviceInfo: String?)
        fun onFailure(code: Int, e: Exception?)
    }

    companion object {
        /** Join a network: the tree names no opcode for it, so it takes PacketCodec's unused 0x2001. */
        const val CODE_CONNECT_WLAN = PacketCodec.CODE_2001

        /** No answer within the timeout (as the speaker online timeout beside it). */
        const val ERROR_TIMEOUT = 4101

        /** The speaker refused the network or did not answer the command. */
        const val ERROR_CONNECT_FAIL = 4102

        /**
         * This is counted from startTimeout, not from startSetup; the two are started separately.
         */
        private const val TIMEOUT_MILLIS = 40 * 1000L
    }

    /**
     * Atomic because the setup and timeout coroutines run on different threads and may both try to
     * report.
     */
    private val reported = AtomicBoolean(false)
    private var timeoutJob: Job? = null

    fun startSetup(apJson: String) {
        GlobalScope.launch {
            val response = BLECommandUtil.sendBleCommand(CODE_CONNECT_WLAN, apJson)
            LogManager.logDebug("BLE_TAG", "startSetup response=$response")
            val joined = try {
                // Success only when the answer parses as a JSON object. An error arrives as bare
                // text, and an empty answer fails here too.
                JSONObject(response)
                true
            } catch (e: JSONException) {
                false
            }
            if (joined) {
                report { listener.onSuccess(response) }
            } else {
                report { listener.onFailure(ERROR_CONNECT_FAIL, Exception(response.ifEmpty { "no answer" })) }
            }
        }
    }

    fun startTimeout() {
        // If a result was reported before this call, this job isn't cancelled, but its report does
        // nothing.
        timeoutJob = GlobalScope.launch {
            delay(TIMEOUT_MILLIS)
            report { listener.onFailure(ERROR_TIMEOUT, Exception("setup timeout")) }
        }
    }

    private fun report(block: () -> Unit) {
        if (reported.compareAndSet(false, true)) {
            // Stops the pending timeout; the flag above already keeps it from reaching the
            // listener.
            timeoutJob?.cancel()
            block()
        }
    }
}
