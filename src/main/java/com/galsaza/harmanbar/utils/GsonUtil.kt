package com.galsaza.harmanbar.utils

import com.google.gson.Gson

object GsonUtil {
    private val gson = Gson()

    @JvmStatic
    fun parseBeanToJson(bean: Any?): String = gson.toJson(bean)
}
