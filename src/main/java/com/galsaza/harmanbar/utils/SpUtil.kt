package com.galsaza.harmanbar.utils

import android.content.Context

/**
 * The app's shared preferences.
 */
object SpUtil {
    private const val FILE_NAME = "harmanbar"

    private fun preferences() = AppUtil.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun getString(key: String, defaultValue: String): String = preferences().getString(key, defaultValue) ?: defaultValue

    /** Stores the value; null removes the key. */
    @JvmStatic
    fun putString(key: String, value: String?) {
        // apply writes to disk in the background; a getString right after already sees the new
        // value.
        preferences().edit().putString(key, value).apply()
    }
}
