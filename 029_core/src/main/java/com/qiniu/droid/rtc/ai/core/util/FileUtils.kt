package com.qiniu.droid.rtc.ai.core.util

import java.io.File

object FileUtils {
    /**
     * The file's bytes, or null when it can't be read.
     */
    fun getContent(path: String): ByteArray? = try {
        File(path).readBytes()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
