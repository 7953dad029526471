package com.galsaza.harmanbar.utils.http

/**
 * What a successful request answered.
 */
class RequestResult(val body: String?)
