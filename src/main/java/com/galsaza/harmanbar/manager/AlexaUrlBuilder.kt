package com.galsaza.harmanbar.manager

import com.blankj.utilcode.util.EncodeUtils

object AlexaUrlBuilder {
    /**
     * Only clientID is passed through urlEncode; name and uuid are inserted raw into the already
     * percent-encoded scope_data JSON.
     */
    fun buildSetupUrl(uuid: String, name: String, clientID: String) =
        "https://alexa-voice-service-setup.amazon.com/splash-screen?client_id=${
            EncodeUtils.urlEncode(clientID)
        }&scope_data=%7B%22alexa:all%22:%7B%22productID%22%3A%22${name}%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22${uuid}%22%7D%7D%7D"


}
