/*
 * Exposes to React Native JS a module named FeedBackRNManager whose SendFeedback method reads
 * subject, email and comment from a JS object, logs them at debug level, and forwards them with
 * the JS callback to FeedbackManager.sendLog.
 */
package com.galsaza.harmanbar.rn

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.galsaza.harmanbar.manager.FeedbackManager
import com.galsaza.harmanbar.utils.log.LogManager

class FeedBackRNManager(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "FeedBackRNManager"
    }

    @ReactMethod
    fun SendFeedback(feedbackInfo: ReadableMap, callback: Callback) {
        val subject = feedbackInfo.getString("subject")
        val email = feedbackInfo.getString("email")
        val comment = feedbackInfo.getString("comment")
        LogManager.logDebug("LogTag", "SendFeedback: $subject   $email   $comment")
        // The callback is not invoked here; whether and when JS hears back is left to sendLog.
        FeedbackManager.sendLog(subject, email, comment, callback)
    }
}
