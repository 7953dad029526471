/*
 * Maps sign-in events from RxBus to numbers for the alexaSignIn promise: success 0, failed 1, back
 * 2. Other event types are ignored, so the promise stays pending until one of these three arrives.
 */
package com.galsaza.harmanbar.rn

import com.facebook.react.bridge.Promise
import com.galsaza.harmanbar.utils.rxbus.RxBusEvent
import com.galsaza.harmanbar.utils.rxbus.RxBusEventType
import io.reactivex.functions.Consumer

internal class SignInResultConsumer(private val promise: Promise) : Consumer<RxBusEvent> {
    override fun accept(event: RxBusEvent) {
        // The subscription stays active after resolving, so any later login event calls resolve
        // again on the same promise.
        when (event.eventType) {
            RxBusEventType.ALEXA_LOGIN_SUCCESS -> {
                promise.resolve(0)
            }
            RxBusEventType.ALEXA_LOGIN_FAILED -> {
                promise.resolve(1)
            }
            RxBusEventType.ALEXA_LOGIN_BACK -> {
                promise.resolve(2)
            }
            else -> {}
        }
    }
}
