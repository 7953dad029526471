package com.galsaza.harmanbar.utils

import com.google.gson.Gson

object GsonConverter {
    private val gson = Gson()

    /** The bean, or null when the text is not JSON of that shape. */
    @JvmStatic
    fun <T> parseJsonToBean(json: String?, clazz: Class<T>): T? =
        try {
            gson.fromJson(json, clazz)
        } catch (e: Exception) {
            null
        }

    @JvmStatic
    fun toJson(bean: Any?): String = gson.toJson(bean)
}
