/*
 * Holds core helpers: a coroutine launcher that drives a CoroutineScopeWrap, a mapping from
 * exceptions to numeric codes, and a conversion of a VideoByteFrame into an NV21 VideoFrame.
 */
package com.qiniu.droid.rtc.ai.core.util

import com.google.gson.JsonParseException
import com.qiniu.droid.rtc.ai.core.DoraException
import com.qiniu.droid.rtc.ai.core.VideoByteFrame
import com.qiniu.droidavbox.avcapture.VideoFrame
import com.qiniu.droidavbox.avparam.AVImgFmt
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch

fun backGround(
    dispatcher: MainCoroutineDispatcher = Dispatchers.Main,
    c: CoroutineScopeWrap.() -> Unit
) {
    // Runs on Main by default. c only configures the wrapper, then work runs in this coroutine;
    // failures go to error, and complete runs on every exit.
    GlobalScope.launch(dispatcher) {
        CoroutineScopeWrap().apply {
            c(this)
            try {
                work(this@launch)
            } catch (e: Exception) {
                e.printStackTrace()
                error(e)
            } finally {
                complete()
            }
        }
    }
}

/**
 * DoraException keeps its own code.
 */
fun Throwable.getCode(): Int = when (this) {
    is JsonParseException -> -1000
    is UnknownHostException -> -100
    is SocketTimeoutException -> -101
    is DoraException -> code
    else -> -1
}


fun VideoByteFrame.rtcVideoFrame2RecordFrame(): VideoFrame {
    // NV21 holds a full luma plane plus quarter-size interleaved chroma, so 640x480 needs 460800
    // bytes; date must be non-null and at least that long.
    var buf = ByteBuffer.allocateDirect(width * height * 3 / 2);
    buf.put(date!!, 0, width * height * 3 / 2)
    buf.rewind()
    return VideoFrame(width, height, rotation, VideoFrame.ImgBuffer(buf, AVImgFmt.IMAGE_FORMAT_NV21))
}
