/*
 * Grabs a single YUV video frame from a local or remote track as a suspend call. The frame
 * listener is attached inside a background block. The first YUV frame resumes the coroutine with a
 * VideoByteFrame. If no frame arrives within 200 ms, the call fails with DoraException code 1001
 * instead. The isReceived flag, locked on this instance, lets only one of the two paths resume the
 * continuation.
 */
package com.qiniu.droid.rtc.ai.core

import com.qiniu.droid.rtc.QNLocalVideoTrack
import com.qiniu.droid.rtc.QNRemoteVideoTrack
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.QNVideoFrameListener
import com.qiniu.droid.rtc.QNVideoFrameType
import com.qiniu.droid.rtc.ai.core.util.backGround
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class VideoOneFrameIntercept {


    /**
     * Set by whichever side wins, the frame callback or the timeout, and reset at the start of
     * each capture.
     */
    private var isReceived: Boolean = false

    suspend fun capture(videoTrack: QNTrack): VideoByteFrame = suspendCancellableCoroutine { coroutine ->
        isReceived = false
        val mQNVideoDataCallback: QNVideoFrameListener = object : QNVideoFrameListener {
            override fun onYUVFrameAvailable(
                data: ByteArray,
                type: QNVideoFrameType,
                width: Int,
                height: Int,
                rotation: Int,
                timestampNs: Long
            ) {
                // Later frames, and frames arriving after the timeout, stop here, so the
                // continuation is resumed only once.
                synchronized(this@VideoOneFrameIntercept) {
                    if (isReceived) {
                        return
                    }
                    isReceived = true
                }
                val videoByteFrame = VideoByteFrame()
                videoByteFrame.width = width
                videoByteFrame.height = height
                videoByteFrame.date = data
                videoByteFrame.rotation = rotation
                coroutine.resume(videoByteFrame)
            }


            override fun onTextureFrameAvailable(
                textureId: Int,
                type: QNVideoFrameType?,
                width: Int,
                height: Int,
                rotation: Int,
                timestampNs: Long,
                transformMatrix: FloatArray?
            ): Int {
                // Texture frames are not captured; the texture id is handed back unchanged.
                return textureId
            }
        }


        backGround {
            doWork {
                if (videoTrack is QNLocalVideoTrack) {
                    videoTrack.setVideoFrameListener(mQNVideoDataCallback)
                } else if (videoTrack is QNRemoteVideoTrack) {
                    videoTrack.setVideoFrameListener(mQNVideoDataCallback)
                }
                // A frame may already have arrived while the listener was being attached, so no
                // wait is needed then.
                if (isReceived) return@doWork
                // If no frame arrives within 200 ms, the capture fails with code 1001.
                delay(200)
                // 回掉之后 还没有获取数据
                val timedOut = synchronized(this@VideoOneFrameIntercept) {
                    if (!isReceived) {
                        isReceived = true
                        true
                    } else {
                        false
                    }
                }
                if (timedOut) {
                    coroutine.resumeWithException(DoraException(1001, "video frame timeout"))
                }
            }
            onFinally {
                // Detaches the listener attached in doWork by setting it to null.
                if (videoTrack is QNLocalVideoTrack) {
                    videoTrack.setVideoFrameListener(null)
                } else if (videoTrack is QNRemoteVideoTrack) {
                    videoTrack.setVideoFrameListener(null)
                }
            }
        }


    }
}
