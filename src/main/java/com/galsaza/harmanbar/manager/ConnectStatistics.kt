/*
 * Builds connection and OTA statistics events and hands them to the statistics reporter. The OTA
 * duration is measured from the last markStart call, so markStart must run before reportOta.
 */
package com.galsaza.harmanbar.manager

import app.statistics.StatisticConfigure as StatisticsReporter
import app.statistics.model.CommandMessage
import com.lp.ble.statistic.StatisticsUtils
import java.util.HashMap

object ConnectStatistics {

    // 记录开始时间戳
    var startTimeMillis: Long = 0L

    // 计算从开始到当前的耗时（毫秒）
    private val elapsedMillis: Long
        get() = System.currentTimeMillis() - startTimeMillis

    fun logMessage(uuid: String?) {
        StatisticsReporter.getInstance().saveUuid(uuid)
    }

    fun reportConnectSuccess() {
        val commandMessage = CommandMessage()
        commandMessage.setCommand("connectWiFiSuccess")
        commandMessage.setLevel("INFO")
        // The connect events carry only the current timestamp, not the time elapsed since
        // markStart.
        commandMessage.setData(StatisticsUtils.buildTimestampJson(System.currentTimeMillis()))
        StatisticsReporter.getInstance().handleDeviceMessage(commandMessage)
    }

    fun reportConnectFail() {
        val commandMessage = CommandMessage()
        commandMessage.setCommand("sendConnectFail")
        commandMessage.setLevel("ERROR")
        commandMessage.setData(StatisticsUtils.buildTimestampJson(System.currentTimeMillis()))
        StatisticsReporter.getInstance().handleDeviceMessage(commandMessage)
    }

    fun markStart() {
        startTimeMillis = System.currentTimeMillis()
    }

    fun reportOta(deviceID: String, destVersion: String, result: Int) {
        var paramMap = HashMap<String, Any>()
        paramMap["deviceID"] = deviceID
        paramMap["destVersion"] = destVersion
        paramMap["result"] = result.toString()
        // Whole seconds since markStart, truncated, so 12,900 ms gives "12"; if markStart never
        // ran, startTimeMillis is 0 and this counts seconds since the epoch.
        paramMap["duration"] = (elapsedMillis / 1000).toString() // 秒
        // Only result 1 is logged as INFO; every other value, including 0, is logged as ERROR.
        val level = when (result) {
            1 -> "INFO"
            else -> "ERROR"
        }
        StatisticsReporter.getInstance().logEvent(level, "ota", paramMap);
    }
}
