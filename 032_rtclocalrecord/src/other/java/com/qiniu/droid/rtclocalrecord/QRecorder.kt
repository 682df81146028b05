/*
 * Drives one screen-capture track for two uses: local MP4 recording through HapiAVPackerClient,
 * and screen sharing through CustomTrackPublisher, which init registers as a frame callback on
 * that track. Each start path starts capture only if it isn't already running. It then runs its
 * setup from the capture service's onStart, or right away if capture is already running. Recording
 * also feeds the RTC client's mixed audio into a custom audio track attached to the packer. Each
 * stop path stops capture only when the other use is inactive, judged by the publisher flag or the
 * packer's connection status.
 */
package com.qiniu.droid.rtclocalrecord

import androidx.fragment.app.FragmentActivity
import com.qiniu.droid.rtc.QNAudioFrameListener
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig
import com.qiniu.droid.rtc.QNRTCClient
import com.qiniu.droid.rtclocalrecord.interfaces.QNLocalRecorderCallback
import com.qiniu.droid.rtclocalrecord.interfaces.QNScreenShareCallback
import com.qiniuavbox.avcapture.AudioFrame
import com.qiniuavbox.avcapture.CustomAudioTrack
import com.qiniuavbox.avcapture.HapiTrackFactory
import com.qiniuavbox.avcapture.ScreenCaptureTrack
import com.qiniuavbox.avcapture.ScreenCaptureTrack.ScreenCaptureServiceCallBack
import com.qiniuavbox.avencoder.AudioEncodeParam
import com.qiniuavbox.avencoder.VideoEncodeParam
import com.qiniuavbox.avpackerclinet.HapiAVPackerClient
import com.qiniuavbox.avparam.AVChannelConfig
import com.qiniuavbox.avparam.AVLog
import com.qiniuavbox.avparam.AVSampleFormat
import com.qiniuavbox.ioutput.ConnectedStatus
import java.io.File
import java.nio.ByteBuffer

class QRecorder(private val width: Int, private val height: Int) {
    var screeTrack: ScreenCaptureTrack =
        HapiTrackFactory.createScreenCaptureTrack(null, width, height)
        private set
    private val customAudioTrack: CustomAudioTrack =
        HapiTrackFactory.createCustomAudioTrack()
    private val avPackerClient: HapiAVPackerClient =
        HapiAVPackerClient()

    private val customTrackPublisher: CustomTrackPublisher

    init {
        screeTrack.innerFrameCalls.add(CustomTrackPublisher().also { customTrackPublisher = it })
    }

    private var mLocalRecorderCallback: QNLocalRecorderCallback? = null

    fun startMediaRecorder(
        client: QNRTCClient,
        activity: FragmentActivity,
        fileDir: String,
        fileName: String,
        encodeParam: VideoEncodeParam,
        callback: QNLocalRecorderCallback?
    ) {
        // Runs only after capture is running, either from the service onStart below or directly
        // when capture was already started.
        val startRecordCall1: () -> Unit = {
            customAudioTrack.start()
            avPackerClient.attachTrack(screeTrack, encodeParam)
            avPackerClient.attachTrack(
                customAudioTrack,
                AudioEncodeParam(
                    16000,
                    AVChannelConfig.MONO,
                    AVSampleFormat.ENCODING_PCM_16BIT,
                    44100
                )
            )
            if (!File(fileDir).exists()) {
                File(fileDir).mkdirs()
            }
            val localPath = "$fileDir/$fileName.mp4"
            val isStart = avPackerClient.start(localPath)

            if (isStart) {
                // Mixed audio is forwarded only after the packer started. On failure no listener
                // is added and the callback isn't stored, so stopMediaRecorder will not call
                // onStop.
                client.addAllAudioDataMixedListener(qnAudioFrameListener)
                callback?.onStart(localPath)
                mLocalRecorderCallback = callback
            } else {
                callback?.onError(-1, "Status error")
            }
        }
        if (!screeTrack.isStart()) {
            screeTrack.start(activity, object : ScreenCaptureServiceCallBack {
                override fun onStart() {
                    startRecordCall1.invoke()
                }

                override fun onError(code: Int, msg: String) {
                    callback?.onError(code, msg)
                }

            })
        } else {
            startRecordCall1()
        }

    }

    private var audiobuffer: ByteBuffer? = null
    fun stopMediaRecorder(client: QNRTCClient) {
        AVLog.d("QRecorder", "customTrackPublisher.isStart")
        // Capture stays up while screen sharing still pushes frames; releaseScreenShareTrack stops
        // it later in that case.
        if (!customTrackPublisher.isStart) {
            screeTrack.stop()
        }
        AVLog.d("QRecorder", "removeAllAudioDataMixedListener")
        client.removeAllAudioDataMixedListener(qnAudioFrameListener)
        customAudioTrack.stop()
        avPackerClient.stop()
        avPackerClient.detachTrack(customAudioTrack)
        avPackerClient.detachTrack(screeTrack)
        AVLog.d("QRecorder", "  avPackerClient.stop()")
        // onStop fires only if a recording start succeeded, since the callback is stored only
        // then.
        mLocalRecorderCallback?.onStop()
        mLocalRecorderCallback = null
    }

    private val qnAudioFrameListener = QNAudioFrameListener {
        // The direct buffer is reused across frames and reallocated only when an incoming frame is
        // larger; for example, capacity 3200 and limit 3840 gives a new 3840-byte buffer.
        if ((audiobuffer?.capacity() ?: 0) < it.buffer.limit()) {
            audiobuffer =
                ByteBuffer.allocateDirect(it.buffer.limit())
        }
        audiobuffer!!.clear()
        audiobuffer!!.put(it.buffer)
        // Manual flip: the limit becomes the number of bytes copied and the position returns to
        // zero, so the consumer reads exactly this frame.
        audiobuffer!!.limit(audiobuffer!!.position())
        audiobuffer!!.position(0)
        // put advanced the source buffer's position; rewind resets it to zero.
        it.buffer.rewind()
        // Channel and format are fixed as mono 16-bit PCM regardless of the incoming frame; only
        // the sample rate is taken from it.
        customAudioTrack.pushVideoFrame(
            AudioFrame(
                it.format.sampleRate, AVChannelConfig.MONO,
                AVSampleFormat.ENCODING_PCM_16BIT, audiobuffer!!
            )
        )
    }

    fun createScreenShareTrack(
        activity: FragmentActivity,
        config: QNCustomVideoTrackConfig,
        callback: QNScreenShareCallback?
    ) {
        // Creates the custom video track once capture runs; the callback receives null if track
        // creation returned null.
        val startRecordCall1: () -> Unit = {
            val track = customTrackPublisher.start(config)
            callback?.onCreateTrack(track)
        }
        if (!screeTrack.isStart()) {
            screeTrack.start(activity, object : ScreenCaptureServiceCallBack {
                override fun onStart() {
                    startRecordCall1.invoke()
                }

                override fun onError(code: Int, msg: String) {
                    callback?.onError(code, msg)
                }

            })
        } else {
            startRecordCall1()
        }

    }

    fun releaseScreenShareTrack() {
        customTrackPublisher.stopPushJob()
        // Capture keeps running while a recording is connected to the packer. stopMediaRecorder
        // then stops it, since the publisher flag is already cleared.
        if (avPackerClient.connectedStatus != ConnectedStatus.CONNECTED_STATUS_CONNECTED) {
            screeTrack.stop()
        }
    }
}
