package com.galsaza.harmanbar.utils.http

/**
 * The answer to one request: onSuccess with its result (a RequestResult), or onFailure with the reason.
 */
abstract class RequestCallback {
    abstract fun onSuccess(t: Any?)

    abstract fun onFailure(t: Exception?)
}
