/*
 * Receives captured screen frames as a FrameCall and, once started, turns each RGBA image into an
 * NV21 buffer and pushes it to a custom video track created through QNRTC. start must run before
 * any frame is forwarded. stopPushJob only clears the flag, so later frames are ignored while the
 * track stays referenced.
 */
package com.qiniu.droid.rtclocalrecord

import android.os.Handler
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig
import com.qiniu.droid.rtc.QNRTC
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.QNVideoFrame
import com.qiniu.droidavbox.avcapture.FrameCall
import com.qiniu.droidavbox.avparam.VideoFrame

class CustomTrackPublisher : FrameCall<VideoFrame> {
    var isStart = false
        private set

    private var handler: Handler? = null
    private  var track:QNTrack?=null

    fun start(config: QNCustomVideoTrackConfig, handler: Handler): QNTrack? {
        this.handler = handler
        track = QNRTC.createCustomVideoTrack(config)
        isStart = true
        return track
    }
    private val rgbaConsumerBuffer = RGBAConsumerBuffer()
    fun stopPushJob() {
        isStart = false

    }

    /**
     * A frame is dropped while isStart is false or before a track exists. The buffer is cast to
     * VideoFrame.ImgBuffer.
     */
    override fun onFrame(frame: VideoFrame) {
        if (!isStart) {
            return
        }
        if (track == null) return

        val videoFrame = QNVideoFrame()
        val buffer = frame.buffer
        val imgBuffer = buffer as VideoFrame.ImgBuffer
        videoFrame.height = frame.height
        videoFrame.width = frame.width
        videoFrame.rotation = 0
        // The timestamp is taken when the frame is pushed, not from the source frame.
        videoFrame.timestampNs = System.nanoTime()
        rgbaConsumerBuffer.addRgbQueen(
            imgBuffer.data.array(),
            frame.width,
            frame.height,
            imgBuffer.pixelStride,
            imgBuffer.rowPadding
        )
        // If rgba2NV21 yields null, this frame is skipped without pushing.
        videoFrame.buffer = rgbaConsumerBuffer.rgba2NV21()?:return
        track!!.pushVideoFrame(videoFrame)
    }
}
