/*
 * Error path of isAlexaLogin: any failure resolves 2, the same number isAlexaLogin gives when the
 * uuid matches no device.
 */
package com.galsaza.harmanbar.rn

import com.facebook.react.bridge.Promise
import com.galsaza.harmanbar.utils.log.LogManager
import io.reactivex.functions.Consumer

internal class LoginErrorConsumer(private val promise: Promise) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        LogManager.logVerbose("alexa_tag", "isAlexaLogin error:$error")
        promise.resolve(2)
    }
}
