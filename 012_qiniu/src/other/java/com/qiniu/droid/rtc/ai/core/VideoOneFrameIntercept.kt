/*
 * Turns one video frame from a track into a suspending call. capture adds a callback on a
 * background task and waits up to frameTimeOut milliseconds. The isReceived flag is checked and
 * set under a lock on this object, so only one of frame delivery or timeout resumes the coroutine.
 * onFinally removes the callback whichever way the wait ends.
 */
package com.qiniu.droid.rtc.ai.core

import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.QNVideoDataCallback
import com.qiniu.droid.rtc.ai.core.util.backGround
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.VideoFrame
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Milliseconds to wait for a frame before failing with code -1001.
 */
private const val frameTimeOut = 200L

internal class VideoOneFrameIntercept {
    @Volatile
    private var isReceived = false
    suspend fun capture(videoTrack: QNTrack): VideoFrame {
        return suspendCancellableCoroutine {
            // Reset on every call so the same instance can capture again.
            isReceived = false

            val mQNVideoDataCallback = object : QNVideoDataCallback {
                override fun onVideoDataAvailable(videoFrame: VideoFrame) {
                    synchronized(this@VideoOneFrameIntercept) {
                        // Frames after the first, or after the timeout has fired, are ignored.
                        if (isReceived) return
                        isReceived = true
                    }
                    it.resume(videoFrame)
                }
            }
            backGround {
                doWork {
                    videoTrack.addVideoDataCallback(mQNVideoDataCallback)
                    // A frame may already have arrived while the callback was being added, so the
                    // timeout is skipped.
                    if (isReceived) return@doWork
                    // Fail the capture when no frame arrives in time.
                    delay(frameTimeOut)
                    // Uses the same lock as the frame callback, so a frame arriving right at the
                    // deadline cannot also resume.
                    val timedOut = synchronized(this@VideoOneFrameIntercept) {
                        if (isReceived) {
                            false
                        } else {
                            isReceived = true
                            true
                        }
                    }
                    if (timedOut) {
                        it.resumeWithException(
                            DoraException(
                                -1001,
                                "video frame timeout"
                            )
                        )
                    }
                }
                onFinally {
                    videoTrack.removeVideoDataCallback(mQNVideoDataCallback)
                }
            }
        }
    }
}
