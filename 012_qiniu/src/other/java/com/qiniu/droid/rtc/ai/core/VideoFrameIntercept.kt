/*
 * Forwards each frame of one attached track to workCall until stop. run remembers the track so
 * stop can detach that track's callback.
 */
package com.qiniu.droid.rtc.ai.core

import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.QNVideoDataCallback
import org.webrtc.VideoFrame

internal class VideoFrameIntercept(
    private val workCall: (VideoFrame)->Unit
) {
    private var videoTrack: QNTrack? = null
    /**
     * One callback instance is kept so that removal matches the one that was added.
     */
    private val mQNVideoDataCallback = QNVideoDataCallback {
        workCall.invoke(it)
    }

    fun stop() {
        videoTrack?.removeVideoDataCallback(mQNVideoDataCallback)
        videoTrack = null
    }

    fun run(videoTrack: QNTrack) {
        this.videoTrack = videoTrack
        videoTrack.addVideoDataCallback(mQNVideoDataCallback)
    }
}
