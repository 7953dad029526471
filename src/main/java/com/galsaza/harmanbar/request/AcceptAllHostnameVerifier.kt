/*
 * Returns true for every host name and session, so the hostname check never rejects a connection.
 */
package com.galsaza.harmanbar.request

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

/**
 * Accepts every hostname.
 */
internal object AcceptAllHostnameVerifier : HostnameVerifier {
    override fun verify(hostname: String, session: SSLSession): Boolean = true
}
