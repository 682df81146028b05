package com.qiniu.droid.rtc.ai.core.util

import com.google.gson.Gson
import java.lang.reflect.Type

object JsonUtils {
    private val gson = Gson()

    /**
     * Parses json as type; a JsonParseException goes to the caller.
     */
    fun <T> parseObjectWithOutTry(json: String, type: Type): T = gson.fromJson(json, type)
}
