/*
 * Receives screen-capture frames through a frame callback and republishes them on a custom RTC
 * video track. start creates the track and opens the gate, and stopPushJob closes it, after which
 * onFrame drops every frame. Each frame's RGBA bytes, with their pixel stride and row padding, go
 * through RGBAConsumerBuffer. Its NV21 output is then pushed with a fresh nanoTime timestamp.
 */
package com.qiniu.droid.rtclocalrecord

import com.qiniu.droid.rtc.QNCustomVideoTrackConfig
import com.qiniu.droid.rtc.QNRTC
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.QNVideoFrame
import com.qiniuavbox.avcapture.FrameCall
import com.qiniuavbox.avcapture.VideoFrame

class CustomTrackPublisher : FrameCall<VideoFrame> {

    var isStart: Boolean = false
        private set
    private var track: QNTrack? = null

    fun start(config: QNCustomVideoTrackConfig): QNTrack? {
        track = QNRTC.createCustomVideoTrack(config)
        isStart = true
        return track
    }

    private val rgbaConsumerBuffer =
        RGBAConsumerBuffer()

    fun stopPushJob() {
        // Only clears the flag; the track is kept and not released.
        isStart = false
    }

    override fun onFrame(frame: VideoFrame) {
        if (!isStart) {
            return
        }
        if (track == null) {
            return
        }
        val nQNVideoFrame = QNVideoFrame()
        var nv21: ByteArray
        val nativeBuffer = frame.buffer as VideoFrame.ImgBuffer
        nQNVideoFrame.height = frame.height
        nQNVideoFrame.width = frame.width
        nQNVideoFrame.rotation = 0
        nQNVideoFrame.timestampNs = System.nanoTime()
        val byteArray: ByteArray = nativeBuffer.data.array()

        rgbaConsumerBuffer.addRgbQueen(
            byteArray,
            frame.width,
            frame.height,
            nativeBuffer.pixelStride,
            nativeBuffer.rowPadding
        )
        // A null conversion result drops this frame without pushing anything.
        nv21 = rgbaConsumerBuffer.rgba2NV21() ?: return
        nQNVideoFrame.buffer = nv21
        track!!.pushVideoFrame(nQNVideoFrame)
    }

}
