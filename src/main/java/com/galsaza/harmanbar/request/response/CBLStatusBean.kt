/*
 * Mutable state-and-message pair, defaulting to state 0 and an empty message.
 */
package com.galsaza.harmanbar.request.response

data class CBLStatusBean(
    var state: Int? = 0,
    var msg: String? = ""
)
