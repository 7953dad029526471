/*
 * Holds one optional model string. It is not a data class, so equality is by reference.
 */
package com.galsaza.harmanbar.model

class RecordTXT(
    var model: String? = null
)
