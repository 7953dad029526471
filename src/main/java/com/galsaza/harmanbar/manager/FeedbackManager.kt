/*
 * Sends the app's logs along with user feedback and reports the outcome to a React Native
 * callback. sendLog stores the callback and, on a background coroutine, flushes the logs, waits
 * 100 ms, archives the log root and calls uploadLog. The upload result invokes the callback once
 * as (error, body) and then clears it.
 */
package com.galsaza.harmanbar.manager

import com.facebook.react.bridge.Callback
import com.galsaza.harmanbar.utils.AppUtil
import com.galsaza.harmanbar.utils.log.LogInfoItem
import com.galsaza.harmanbar.utils.log.LogManager
import com.galsaza.harmanbar.utils.log.upload.LogArchiver
import com.galsaza.harmanbar.utils.log.upload.LogUploader
import com.galsaza.harmanbar.utils.log.support.LogPaths
import com.galsaza.harmanbar.utils.http.RequestCallback
import com.galsaza.harmanbar.utils.http.RequestResult
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException

object FeedbackManager {
    private var status = 0
    /**
     * Shared by every sendLog call, so a second sendLog before the first upload finishes replaces
     * it and only the latest caller is answered.
     */
    var callback: Callback? = null
    private val disposables = CompositeDisposable()

    fun sendLog(subject: String?, email: String?, desc: String?, callback: Callback) {
        this.callback = callback
        GlobalScope.launch {
            LogManager.flushLogs()
            delay(100)
            val logArchiver = LogArchiver()
            logArchiver.archive(LogPaths.LOG_ROOT_DIR)
            uploadLog(subject, email, desc)
        }
    }

    fun uploadLog(subject: String?, email: String?, desc: String?) {
        val packageShortName = AppUtil.getPackageShortName()
        val logInfoItem = LogInfoItem().apply {
            // Spaces are stripped from the short package name, so "My App" becomes "MyApp".
            this.appName = packageShortName.replace(Regex(" "), "")
            this.subject = subject
            this.email = email
            this.desc = desc
        }
        try {
            LogUploader.upload(logInfoItem, object : RequestCallback() {
                override fun onSuccess(result: Any?) {
                    // A null result is treated as a failure with the message "error".
                    if (result == null) {
                        onFailure(Exception("error"))
                        return
                    }
                    val body = (result as RequestResult).body
                    LogManager.logInfo("LogTag", "uploadLogs onSuccess: $body")
                    callback?.invoke(null, body)
                    callback = null
                }

                override fun onFailure(e: Exception?) {
                    LogManager.logInfo("LogTag", "uploadLogs onFailure: ${e?.message}")
                    val reason = e?.message ?: "error"
                    callback?.invoke(reason, "")
                    // Clearing the callback after invoking it keeps a React Native callback from
                    // being invoked twice.
                    callback = null
                }

            })
        } catch (e: IOException) {
            // An IOException thrown while starting the upload is reported as "no log".
            callback?.invoke("no log", "")
            callback = null
            e.printStackTrace()
        }
    }

}
