/*
 * Two compile-time boolean constants, both fixed at true.
 */
package com.galsaza.harmanbar.model

object JenkinsInputParams {
    const val ADD_MARKET = true

    const val AUTO_TRACK = true
}
