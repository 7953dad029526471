/*
 * Error path of setAlexaLanguage: it logs the throwable and resolves false, the same value as an
 * unknown device, so JS never receives a rejection.
 */
package com.galsaza.harmanbar.rn

import com.facebook.react.bridge.Promise
import com.galsaza.harmanbar.utils.log.LogManager
import io.reactivex.functions.Consumer

internal class SetLanguageErrorConsumer(private val promise: Promise) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        LogManager.logVerbose("alexa_tag", "setAlexaLan onFailure e:$e")
        promise.resolve(false)
    }
}
