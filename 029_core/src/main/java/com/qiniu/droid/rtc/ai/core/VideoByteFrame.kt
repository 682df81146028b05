/*
 * Holds one raw YUV frame's size, rotation, bytes and format code.
 */
package com.qiniu.droid.rtc.ai.core

class VideoByteFrame {
    var width = 0
    var height = 0
    var date: ByteArray? = null
    var rotation = 0
    // ImageFormat.NV21
    var type = 17
}
