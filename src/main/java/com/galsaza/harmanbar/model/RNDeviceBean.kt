/*
 * Device record whose fields default to null, except recordTXT, which every caller must supply.
 */
package com.galsaza.harmanbar.model

data class RNDeviceBean(
    var uuid: String? = null,
    var ip: String? = null,
    var deviceName: String? = null,
    var deviceId: String? = null,
    var recordTXT: RecordTXT
)
