package com.qiniu.droid.rtc.ai.core

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * The body of an AI call: {"data": <the request's JSON>}.
 */
fun toDoraReqModel(data: JsonElement): JsonObject = JsonObject().apply { add("data", data) }

@JvmName("toDoraReqModelOf")
fun JsonElement.toDoraReqModel(): JsonObject = toDoraReqModel(this)
