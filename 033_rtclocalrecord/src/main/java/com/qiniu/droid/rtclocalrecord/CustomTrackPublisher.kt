/*
 * Turns screen-capture frames into frames of an RTC custom video track. onFrame runs for each
 * captured frame: it copies the RGBA pixels into an RGBAConsumerBuffer, converts them to NV21 and
 * pushes the result to the track. start creates the track and enables pushing. stopPushJob only
 * clears the flag, so later frames are dropped while the track itself is left as it is.
 */
package com.qiniu.droid.rtclocalrecord

import com.qiniu.droid.rtc.QNCustomVideoTrack
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig
import com.qiniu.droid.rtc.QNLocalTrack
import com.qiniu.droid.rtc.QNRTC
import com.qiniu.droid.rtc.QNVideoFrame
import com.qiniu.droidavbox.avcapture.FrameCall
import com.qiniu.droidavbox.avcapture.VideoFrame

/**
 *
 * RTCTrack 创建
 */
class CustomTrackPublisher : FrameCall<VideoFrame> {
    private var track: QNCustomVideoTrack? = null
    var isStart: Boolean = false
        private set
    fun start(config: QNCustomVideoTrackConfig): QNLocalTrack? {
        track = QNRTC.createCustomVideoTrack(config)
        isStart = true
        return track
    }

    private val rgbaConsumerBuffer = RGBAConsumerBuffer()

    fun stopPushJob() {
        isStart = false
    }

    override fun onFrame(frame: VideoFrame) {
        if (!isStart) {
            return
        }

        // Frames that arrive before start has created a track are ignored.
        val publishedTrack = track ?: return

        val imgBuffer = frame.buffer as VideoFrame.ImgBuffer
        val videoFrame = QNVideoFrame().apply {
            this.height = frame.height
            this.width = frame.width
            this.rotation = 0
            this.timestampNs = System.nanoTime()
        }
        rgbaConsumerBuffer.addRgbQueen(
            imgBuffer.data.array(),
            frame.width,
            frame.height,
            imgBuffer.pixelStride,
            imgBuffer.rowPadding
        )
        //将RGBA 格式转为 NV21格式
        val nv21Buffer = rgbaConsumerBuffer.rgba2NV21() ?: return

        videoFrame.buffer = nv21Buffer
        publishedTrack.pushVideoFrame(videoFrame)
    }

}
