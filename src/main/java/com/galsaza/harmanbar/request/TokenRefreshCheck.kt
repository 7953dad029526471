package com.galsaza.harmanbar.request

import io.reactivex.functions.Function

internal object TokenRefreshCheck : Function<Int?, Boolean> {
    override fun apply(it: Int): Boolean = it == 2 || it == 3
}
