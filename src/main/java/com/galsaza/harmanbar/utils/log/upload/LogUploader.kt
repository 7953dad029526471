/*
 * Turns a feedback item into an upload request for the statistics SDK and maps the SDK's listener
 * onto the app's RequestCallback. upload builds a three-item mail and a parameter map that points
 * the SDK at LogArchiver.ARCHIVE_DIR, the folder LogArchiver.archive fills, so the SDK reads the
 * frozen copy rather than the live log folder.
 */
package com.galsaza.harmanbar.utils.log.upload

import app.statistics.StatisticConfigure
import com.galsaza.harmanbar.utils.AppUtil
import com.galsaza.harmanbar.utils.GsonUtil
import com.galsaza.harmanbar.utils.http.RequestCallback
import com.galsaza.harmanbar.utils.http.RequestResult
import com.galsaza.harmanbar.utils.log.LogInfoItem
import com.galsaza.harmanbar.utils.log.LogManager
import com.zentalia.statisticslibrary.model.OnUpLoadLogListener
import com.zentalia.statisticslibrary.utils.Constants
import com.zentalia.statisticslibrary.utils.StatisticsUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sends the archived logs with a feedback mail through the statistics SDK (StatisticConfigure.uploadLog). The
 * callback is answered once: RequestResult with the SDK's result as JSON (confirmationID, downloadUrl), or the first
 * failure the SDK reports.
 */
object LogUploader {
    private const val TAG = "LogUploader"

    @JvmStatic
    fun upload(item: LogInfoItem, callback: RequestCallback) {
        // A null subject, e-mail or comment becomes an empty string, so the mail always carries
        // all three items in this order.
        val mail = mapOf(
            "items" to listOf(
                mapOf("key" to "subject", "value" to (item.subject ?: "")),
                mapOf("key" to "recipients", "value" to (item.email ?: "")),
                mapOf("key" to "content", "value" to (item.desc ?: ""))
            )
        )
        val params = HashMap<String, String>()
        params["logType"] = "app_log"
        params["appName"] = item.appName ?: ""
        params["uuid"] = StatisticsUtils.getConfigValue(AppUtil.getContext(), Constants.UUID_KEY, "")
        params[Constants.FILE_PATH_KEY] = LogArchiver.ARCHIVE_DIR
        // The SDK gets the mail as the text json= followed by the Gson form of the map above.
        params[Constants.EMAIL_MSG_KEY] = "json=" + GsonUtil.parseBeanToJson(mail)
        // compareAndSet flips this flag only once, so a second result from the SDK, on any thread,
        // is dropped.
        val answered = AtomicBoolean(false)
        StatisticConfigure.getInstance().uploadLog(params, object : OnUpLoadLogListener {
            override fun onSuccess(result: Map<String, String>) {
                if (answered.compareAndSet(false, true)) callback.onSuccess(RequestResult(GsonUtil.parseBeanToJson(result)))
            }

            override fun onFaile(e: Exception) {
                if (answered.compareAndSet(false, true)) callback.onFailure(e)
            }

            // Progress messages only reach the log; they never answer the callback.
            override fun onInfo(info: String) {
                LogManager.logDebug(TAG, info)
            }
        })
    }
}
