/*
 * Holds a result string and a nullable list of access point entries, with every field nullable.
 */
package com.galsaza.harmanbar.model

data class ApListResult(
    var res: String?,
    var aplist: List<ApList>?
) {
    /**
     * Only ssidShow can be reassigned after construction. All other entry fields are fixed.
     */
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
