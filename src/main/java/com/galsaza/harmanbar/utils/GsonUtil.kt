package com.galsaza.harmanbar.utils

import com.google.gson.Gson

object GsonUtil {
    private val gson = Gson()

    @JvmStatic
    fun parseBeanToJson(bean: Any?): String = gson.toJson(bean)

    /** The bean, or null when the text is not JSON of that shape. */
    @JvmStatic
    fun <T> parseJsonToBean(json: String?, clazz: Class<T>): T? =
        try {
            // Null or empty text gives null here without throwing.
            gson.fromJson(json, clazz)
        } catch (e: Exception) {
            null
        }
}
