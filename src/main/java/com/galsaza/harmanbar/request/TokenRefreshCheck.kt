/*
 * Turns a CBL state into true only when it equals REQUESTING_TOKEN or REFRESHING_TOKEN.
 */
package com.galsaza.harmanbar.request

import com.galsaza.harmanbar.request.response.CBLStatus
import io.reactivex.functions.Function

internal object TokenRefreshCheck : Function<Int?, Boolean> {
    override fun apply(state: Int): Boolean = state == CBLStatus.REQUESTING_TOKEN || state == CBLStatus.REFRESHING_TOKEN
}
