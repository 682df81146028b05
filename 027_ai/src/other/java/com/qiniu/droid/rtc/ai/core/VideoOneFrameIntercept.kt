/*
 * Suspends until a track delivers one frame, then returns it as JPEG bytes with its rotated size.
 * If no frame arrives within 200 ms, it fails with DoraException -1001 instead. The frame handler
 * and the timeout both claim isReceived under a lock on this instance, so only one of them resumes
 * the coroutine. The frame callback is detached in onFinally when the background work ends.
 */
package com.qiniu.droid.rtc.ai.core

import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.QNVideoDataCallback
import com.qiniu.droid.rtc.ai.core.util.QNBitMapUtil
import com.qiniu.droid.rtc.ai.core.util.backGround
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.VideoFrame

internal class VideoOneFrameIntercept {
    /**
     * Cleared at the start of each capture and set once by whichever path wins.
     */
    private var isReceived = false

    suspend fun capture(videoTrack: QNTrack): JpegVideoFrame {
        isReceived = false
        return suspendCancellableCoroutine { coroutine ->
            val videoDataCallback: QNVideoDataCallback = object : QNVideoDataCallback {
                override fun onVideoDataAvailable(videoFrame: VideoFrame) {
                    // Checking and setting the flag together means later frames return early, so
                    // resume runs at most once. A second resume would throw IllegalStateException.
                    synchronized(this@VideoOneFrameIntercept) {
                        if (isReceived) return
                        isReceived = true
                    }
                    val jpegVideoData = ByteArrayOutputStream()
                    QNBitMapUtil.convertFrame(videoFrame, jpegVideoData)
                    val jpegVideoFrame = JpegVideoFrame().apply {
                        // Rotated dimensions are recorded so width and height match the frame as
                        // displayed.
                        width = videoFrame.rotatedWidth
                        height = videoFrame.rotatedHeight
                        date = jpegVideoData.toByteArray()
                    }
                    jpegVideoData.close()
                    coroutine.resume(jpegVideoFrame)
                }
            }
            backGround {
                doWork {
                    videoTrack.addVideoDataCallback(videoDataCallback)
                    // If a frame already arrived while the callback was being registered, the
                    // timeout wait is skipped.
                    if (!isReceived) {
                        // Fail if no frame arrives within 200 ms
                        delay(200)
                        // The flag is re-checked under the same lock, so a frame that landed
                        // during the delay wins and no exception is raised.
                        val timedOut = synchronized(this@VideoOneFrameIntercept) {
                            if (isReceived) false else { isReceived = true; true }
                        }
                        if (timedOut)
                            coroutine.resumeWithException(DoraException(-1001, "video frame timeout"))

                    }

                }
                // Runs whether the frame arrived or the wait timed out, so the track stops feeding
                // this handler.
                onFinally { videoTrack.removeVideoDataCallback(videoDataCallback) }
            }
        }
    }

}
