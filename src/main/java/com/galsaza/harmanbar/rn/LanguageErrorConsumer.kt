/*
 * Error path of getAlexaLanguage: it logs the throwable and resolves, never rejects, with the same
 * value used for an unknown device.
 */
package com.galsaza.harmanbar.rn

import com.facebook.react.bridge.Promise
import com.galsaza.harmanbar.utils.log.LogManager
import io.reactivex.functions.Consumer

internal class LanguageErrorConsumer(private val promise: Promise) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        LogManager.logVerbose("alexa_tag", "getAlexaLan onFailure e:$e")
        promise.resolve("")
    }
}
