/*
 * Success path of getAlexaLanguage: it passes the device's reply, possibly null, straight to the
 * JS promise.
 */
package com.galsaza.harmanbar.rn

import com.facebook.react.bridge.Promise
import com.galsaza.harmanbar.utils.log.LogManager
import io.reactivex.functions.Consumer

internal class LanguageResultConsumer(private val promise: Promise) : Consumer<String> {
    override fun accept(result: String?) {
        LogManager.logDebug("alexa_tag", "getAlexaLan result:$result")
        promise.resolve(result)
    }
}
