/*
 * Holds an access-point scan response: a nullable list of networks with string fields, plus a
 * result string.
 */
package com.galsaza.harmanbar.request.response

data class ApListResult(
    var aplist: List<ApList>?,
    var res: String?
) {
    data class ApList(
        val auth: String?,
        val bssid: String?,
        val channel: String?,
        val encry: String?,
        val extch: String?,
        val rssi: String?,
        val ssid: String?,
        var ssidShow: String?
    )
}
