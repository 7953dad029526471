/*
 * Reports the device's current UTC offset in whole hours as the default zone's raw offset plus the
 * daylight saving offset in effect now.
 */
package com.galsaza.harmanbar.manager

import com.galsaza.harmanbar.utils.log.LogManager
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object TimeZoneHelper {
    private val HOUR_MILLIS = 3600 * 1000

    fun getDstOffsetHours(): Int {
        val calendar = Calendar.getInstance()
        calendar.time = Date(System.currentTimeMillis())
        // 获取夏令时DST偏移量（毫秒）
        val dstOffsetMillis = calendar.get(Calendar.DST_OFFSET)
        // 转换为小时
        val dstOffsetHours = dstOffsetMillis / HOUR_MILLIS
        // 不使用夏令时时为0
        LogManager.logDebug("LogTag", "getDstOffset : $dstOffsetHours")
        return dstOffsetHours
    }

    fun getTotalOffsetHours(): Int {
        val timeZone = TimeZone.getDefault()
        // Integer division truncates fractional zones: +5:30 (19,800,000 ms) gives 5, and -3:30
        // gives -3.
        val baseOffsetHours = timeZone.rawOffset / HOUR_MILLIS            // 基础时区偏移（小时）
        val dstOffsetHours = getDstOffsetHours()            // 夏令时偏移（小时）

        return baseOffsetHours + dstOffsetHours

    }
}
