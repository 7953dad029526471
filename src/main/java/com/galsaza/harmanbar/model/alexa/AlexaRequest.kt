/*
 * Turns two callback-based device commands into suspend functions. Each one builds a command from
 * the device's prefix and sends it through the device's client. It then suspends until a callback
 * resumes it with the reply's value or an empty string. setAuthCode carries the login code bundle
 * that LWAUtil.deviceAlexaLogin builds, and that caller treats only "OK" as success.
 */
package com.galsaza.harmanbar.model.alexa

import com.android.wiimu.model.DeviceItem
import com.galsaza.harmanbar.utils.log.LogManager
import com.galsaza.harmanbar.utils.http.DeviceUtil
import com.galsaza.harmanbar.utils.http.ResponseCallback
import com.galsaza.harmanbar.utils.http.ResponseData
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object AlexaRequest {

    // Resumes with an empty string when the device request fails
    suspend fun getAlexaProfile(deviceItem: DeviceItem?): String {
        // Each callback path resumes exactly once, so the caller stays suspended until the client
        // reports back.
        return suspendCoroutine {
            val cmd = "${DeviceUtil.getPrefix(deviceItem)}getAvsDevInfo"
            DeviceUtil.getClient(deviceItem).send(cmd, object : ResponseCallback() {
                override fun onFailure(e: Exception) {
                    LogManager.logVerbose("alexa_tag", "getAlexaProfile onFailure:${e.message}")
                    it.resume("")
                }

                override fun onSuccess(result: Any?) {
                    // A null result goes through onFailure, so it also resumes with an empty
                    // string.
                    if (result == null) {
                        onFailure(Exception("err"))
                        return
                    }
                    // A non-null result must be ResponseData, or this cast throws.
                    val value = (result as ResponseData).value
                    it.resume(value)
                }
            })
        }
    }
    // Resumes with an empty string when the device request fails
    suspend fun setAuthCode(deviceItem: DeviceItem?, authCodeBean: AuthCodeBean): String {
        return suspendCoroutine {
            // The fields follow the command name as colon-separated key=value pairs. For example,
            // code "x" and client id "y" give
            // ...setAmazonOAuthCode:code=x:redirect_uri=...:client_id=y:code_verifier=... A null
            // field appears as the text null.
            val cmd = "${DeviceUtil.getPrefix(deviceItem)}setAmazonOAuthCode:code=${authCodeBean.authCode}" +
                    ":redirect_uri=${authCodeBean.redirectUri}" +
                    ":client_id=${authCodeBean.clientId}" +
                    ":code_verifier=${authCodeBean.codeVerifier}"
            DeviceUtil.getClient(deviceItem).send(cmd, object : ResponseCallback() {
                override fun onFailure(e: Exception) {
                    LogManager.logVerbose("alexa_tag", "setAuthCode onFailure:${e.message}")
                    it.resume("")
                }

                override fun onSuccess(result: Any?) {
                    if (result == null) {
                        onFailure(Exception("err"))
                        return
                    }
                    val value = (result as ResponseData).value
                    it.resume(value)
                }
            })
        }
    }

}
