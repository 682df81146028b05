package com.qiniu.droid.rtc.ai.core

import com.google.gson.JsonParseException

/**
 * A failed AI call: code is the HTTP status (or the service's own code), message its text.
 */
class DoraException(val code: Int, message: String) : Exception(message)

/**
 * An answer that is not the expected JSON; originJson is the body as received.
 */
class DoraJsonException(val originJson: String, message: String) : JsonParseException(message)
