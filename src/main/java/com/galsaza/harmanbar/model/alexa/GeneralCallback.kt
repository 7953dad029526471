/*
 * No-payload result callback through which deviceAlexaLogin reports success or failure.
 */
package com.galsaza.harmanbar.model.alexa

interface GeneralCallback {
    fun onSuccess()
    fun onFail(e: Exception);
}
