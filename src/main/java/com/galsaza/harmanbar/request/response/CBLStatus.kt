/*
 * Integer codes 0 through 4 naming CBL states, compared as plain Ints.
 */
package com.galsaza.harmanbar.request.response

object CBLStatus {
    const val STARTING = 0
    const val REQUESTING_CODE_PAIR = 1
    const val REQUESTING_TOKEN = 2
    const val REFRESHING_TOKEN = 3
    const val STOPPING = 4
}
