package com.galsaza.harmanbar.utils

import android.annotation.SuppressLint
import android.content.Context

/**
 * The application context and facts about the installed app.
 */
@SuppressLint("StaticFieldLeak")
object AppUtil {
    /**
     * lateinit: any call before init throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    @JvmStatic
    fun init(context: Context) {
        // The application context, so holding it statically keeps no Activity alive.
        this.context = context.applicationContext
    }

    @JvmStatic
    fun getContext(): Context = context

    @JvmStatic
    fun getVersionName(): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /** The app's label, e.g. "JBL Bar". */
    @JvmStatic
    fun getPackageShortName(): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    /** The upper-case hex of the string's UTF-8 bytes; "" for null. */
    @JvmStatic
    fun bytesToHex(text: String?): String =
        text?.toByteArray(Charsets.UTF_8)?.joinToString("") { "%02X".format(it) } ?: ""

    /** Drops the quotes Android puts around an SSID; "" for null. */
    @JvmStatic
    fun stripQuotes(text: String?): String = text?.removeSurrounding("\"") ?: ""
}
