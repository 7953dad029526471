/*
 * Turns the CBL status from isAlexaLogin into a boolean for the JS promise. When the status is
 * STOPPING, it also starts a background resetAuth on the device at ip. The promise is resolved
 * before the reset runs, and the reset result is only logged.
 */
package com.galsaza.harmanbar.rn

import com.facebook.react.bridge.Promise
import com.galsaza.harmanbar.request.DeviceRequest
import com.galsaza.harmanbar.request.response.CBLStatus
import com.galsaza.harmanbar.utils.log.LogManager
import io.reactivex.functions.Consumer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class AlexaLoginStatusConsumer(private val promise: Promise, private val ip: String) : Consumer<Int?> {
    override fun accept(state: Int?) {
        LogManager.logDebug("alexa_tag", "isAlexaLogin result:$state")
        // A null state matches neither constant, so it resolves false.
        promise.resolve(state in arrayOf(CBLStatus.REQUESTING_TOKEN, CBLStatus.REFRESHING_TOKEN))
        if (state == CBLStatus.STOPPING) {
            GlobalScope.launch {
                try {
                    val res = DeviceRequest.resetAuth(ip)
                    LogManager.logDebug("alexa_tag", "isAlexaLogin alexaResetAuth result:$res")
                } catch (e: Exception) {
                    LogManager.logDebug("alexa_tag", "isAlexaLogin alexaResetAuth fail:$e")
                }
            }
        }
    }
}
