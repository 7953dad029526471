package com.galsaza.harmanbar.utils.http

/**
 * The answer to one request: onSuccess with its result (a RequestResult), or onFailure with the reason.
 */
abstract class RequestCallback {
    /**
     * Declared Any?, so callers cast it. LogUploader passes a RequestResult whose body is JSON.
     */
    abstract fun onSuccess(result: Any?)

    abstract fun onFailure(e: Exception?)
}
