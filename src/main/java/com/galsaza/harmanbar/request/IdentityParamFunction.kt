/*
 * Returns each request parameter unchanged; DeviceRequest registers it as RxHttp's
 * parameter-assembly hook.
 */
package com.galsaza.harmanbar.request

import rxhttp.wrapper.callback.Function
import rxhttp.wrapper.param.Param

internal object IdentityParamFunction : Function<Param<*>, Param<*>> {
    override fun apply(param: Param<*>): Param<*> = param
}
