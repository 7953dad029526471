/*
 * Sets and reads a device's silent-update time window over HTTP for a React Native caller. The
 * device is found by uuid among the UPnP manager's devices, and a command is appended to its base
 * control URL. A callback class checks the text reply and reports 0 for success or 1 for failure
 * through the JS Callback, with some paths adding a message. formatTime separately converts a
 * local HH:mm time into an HH:mm string in the zone named UTC+0.
 */
package com.galsaza.harmanbar.utils

import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager
import com.facebook.react.bridge.Callback
import com.galsaza.harmanbar.utils.http.HttpRequestHelper
import com.galsaza.harmanbar.utils.http.HttpResponse
import com.galsaza.harmanbar.utils.log.LogManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/// 请求格式 setMvRemoteSilenceUpdateTime:11:00_11:30
/// 响应：OK
/// 请求格式 getMvRemoteSilenceUpdateTime
/// 响应包含 start 时为成功
object DeviceSilenceManager {
    //在deviceList列表中寻找device，发送设置静默更新时间的请求
    fun setSilenceUpdateTime(uuid: String, startTime: String, endTime: String?, callback:Callback) {
       // When no device matches, the callback gets 1 with no message, and no request is sent.
       val device=  WiimuUpnpDeviceManager.me().allDevices.find {
            it.devStatus.uuid==uuid
        }
        if(device==null){
            callback(1)
            return
        }
        val baseControl = HttpRequestHelper.getBaseUrl(device)
        // For example, start 11:00 and end 11:30 produce setMvRemoteSilenceUpdateTime:11:00_11:30,
        // while a null or empty end sends only the start.
        var sendStr = baseControl + "setMvRemoteSilenceUpdateTime:" + startTime
        if (!endTime.isNullOrEmpty()) {
            sendStr += "_$endTime"
        }
        LogManager.logInfo("device_manage_tag", "setSilenceUpdate url:$sendStr")
        val requester = HttpRequestHelper.getRequester(device)
        requester.request(sendStr, SetSilenceUpdateCallback(callback))
    }

    fun getSilenceUpdateTime(uuid: String, callback:Callback) {
        val device=  WiimuUpnpDeviceManager.me().allDevices.find {
            it.devStatus.uuid==uuid
        }?:run{
            callback(1, "deviceItem == null")
            return
        }
        val baseControl = HttpRequestHelper.getBaseUrl(device)
        val sendStr = "${baseControl}getMvRemoteSilenceUpdateTime"
        LogManager.logInfo("device_manage_tag", "getSilenceUpdateTime url:$sendStr")
        val requester = HttpRequestHelper.getRequester(device)
        requester.request(sendStr, GetSilenceUpdateCallback(callback))
    }

    /** Callback specifically for returning to ReactNative */
    class SetSilenceUpdateCallback(private val callback: Callback) : HttpRequestHelper.ResponseCallback<Any>() {
        override fun onFailure(e: Exception?) {
            LogManager.logVerbose("device_manage_tag", "setSilenceUpdate onFailure: $e")
            callback(1, e?.message)
        }

        override fun onSuccess(response: Any?) {
            // A null response goes through onFailure, so the JS side receives the same
            // 1-plus-message shape as a transport error.
            if (response == null) {
                onFailure(Exception("response == null"))
                return
            }
            // The response must be an HttpResponse, because any other type throws on this cast.
            val res = (response as HttpResponse).result
            LogManager.logInfo("device_manage_tag", "setSilenceUpdate onSuccess: $res")
            // Any body that contains OK counts as success, not just an exact "OK".
            if (res.contains("OK")) {
                callback(0)
            } else {
                callback(1)
            }
        }
    }

    class GetSilenceUpdateCallback(private val callback: Callback) : HttpRequestHelper.ResponseCallback<Any>() {

        override fun onFailure(e: Exception?) {
            LogManager.logVerbose("device_manage_tag", "setSilenceUpdate onFailure: $e")
            callback(1, e?.message)
        }

        override fun onSuccess(response: Any?) {
            if (response == null) {
                onFailure(Exception("response == null"))
                return
            }
            val res = (response as HttpResponse).result
            LogManager.logInfo("device_manage_tag", "getSilenceUpdateTime onSuccess:$res")
            // The raw body is passed back in both outcomes, so the caller can inspect it.
            if (res.contains("start")) {
                callback(0, res)
            } else {
                callback(1, res)
            }
        }
    }

    /**
     * The time is parsed in the default zone and formatted in the UTC+0 zone. For example, in a
     * UTC+2 zone without daylight time, 11:00 becomes 09:00.
     */
    fun formatTime(time: String): String {
        val utcZone = TimeZone.getTimeZone("UTC+0")
        val localZone = TimeZone.getDefault()

        val sdfOut = SimpleDateFormat("HH:mm")
        sdfOut.timeZone = utcZone
        val sdf = SimpleDateFormat("HH:mm")
        sdf.timeZone = localZone;
        var date: Date? = null
        try {
            date = sdf.parse(time)

            // While daylight time is in effect now, an hour is subtracted before the UTC conversion.
            if (localZone.inDaylightTime(Date())) {
                var hours = date!!.hours - 1
                if (hours < 0) {
                    hours += 24
                }
                date = sdf.parse("$hours:${date.minutes}")
            }
        } catch (e: ParseException) {
            e.printStackTrace()
            // A time that does not parse is handed back as given.
            return time
        }
        return sdfOut.format(date)
    }

}
