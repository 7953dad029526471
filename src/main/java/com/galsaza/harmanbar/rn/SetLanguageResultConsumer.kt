/*
 * Success path of setAlexaLanguage: it resolves true when the reply contains "OK" anywhere. For
 * example, "OK" gives true, and null or "FAIL" gives false.
 */
package com.galsaza.harmanbar.rn

import com.facebook.react.bridge.Promise
import com.galsaza.harmanbar.utils.log.LogManager
import io.reactivex.functions.Consumer

internal class SetLanguageResultConsumer(private val promise: Promise) : Consumer<String> {
    override fun accept(result: String?) {
        LogManager.logDebug("alexa_tag", "setAlexaLan result:$result")
        promise.resolve(result?.contains("OK") == true)
    }
}
