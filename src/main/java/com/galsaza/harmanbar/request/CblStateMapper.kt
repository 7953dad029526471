/*
 * Reduces a CBL status response to its state number, which may be null.
 */
package com.galsaza.harmanbar.request

import com.galsaza.harmanbar.request.response.CBLStatusBean
import io.reactivex.functions.Function

internal object CblStateMapper : Function<CBLStatusBean, Int?> {
    override fun apply(status: CBLStatusBean): Int? = status.state
}
