/*
 * Records the screen and the mixed RTC audio into an MP4, and can also publish the same screen
 * capture as a custom RTC video track. One ScreenCaptureTrack feeds both paths: the packer client
 * encodes it for the file, while CustomTrackPublisher sits in its frame calls and pushes frames to
 * RTC. Recording and sharing each start screen capture only if it is not running yet. Each stop
 * path stops capture only when the other path no longer looks active. Audio reaches the file
 * through a listener on the RTC client that copies each mixed frame into the custom audio track.
 */
package com.qiniu.droid.rtclocalrecord

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.qiniu.droid.rtc.QNAudioFrame
import com.qiniu.droid.rtc.QNAudioFrameListener
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig
import com.qiniu.droid.rtc.QNRTCClient
import com.qiniu.droid.rtclocalrecord.interfaces.QNLocalRecorderCallback
import com.qiniu.droid.rtclocalrecord.interfaces.QNScreenShareCallback
import com.qiniu.droidavbox.avcapture.CustomAudioTrack
import com.qiniu.droidavbox.avcapture.DEFAULT_SAMPLE_FORMAT
import com.qiniu.droidavbox.avcapture.HapiTrackFactory
import com.qiniu.droidavbox.avcapture.ScreenCaptureTrack
import com.qiniu.droidavbox.avpackerclinet.HapiAVPackerClient
import com.qiniu.droidavbox.avparam.AVLog
import com.qiniu.droidavbox.avparam.AudioEncodeParam
import com.qiniu.droidavbox.avparam.AudioFrame
import com.qiniu.droidavbox.avparam.ChannelConfig
import com.qiniu.droidavbox.avparam.EncodeParam
import com.qiniu.droidavbox.avparam.MuxerStatus
import com.qiniu.droidavbox.avparam.SampleFormat
import com.qiniu.droidavbox.avparam.VideoEncodeParam
import java.io.File

class QRecorder {

    private val screeTrack: ScreenCaptureTrack = HapiTrackFactory.createScreenCaptureTrack()
    private val customAudioTrack: CustomAudioTrack = HapiTrackFactory.createCustomAudioTrack()
    private val avPackerClient: HapiAVPackerClient = HapiAVPackerClient()
    private val customTrackPublisher: CustomTrackPublisher = CustomTrackPublisher()
    private var mLocalRecorderCallback: QNLocalRecorderCallback? = null

    /**
     * Both tracks are bound to the packer once, for every recording this instance makes. The
     * publisher gets frames even when no share is active, but ignores them until it is started.
     */
    init {
        avPackerClient.attachTrack(screeTrack)
        avPackerClient.attachTrack(customAudioTrack)
        screeTrack.innerFrameCalls.add(customTrackPublisher)
    }

    fun startMediaRecorder(
        client: QNRTCClient,
        activity: FragmentActivity,
        fileDir: String,
        fileName: String,
        width: Int,
        height: Int,
        frameRate: Int,
        bitrate: Int,
        callback: QNLocalRecorderCallback?
    ) {

        var startRecordCall: (() -> Unit?)? = null

        // Wraps the start steps so they can run at once or after capture reports onStart. Example:
        // 1080x2340 becomes 1056x2336. Audio is always encoded at 16000 Hz, left channel, bitrate
        // 16000, whatever the video parameters.
        startRecordCall = {
            customAudioTrack.start()
            val f = File(fileDir)
            if (!f.exists()) {
                f.mkdirs()
            }
            val path = "$fileDir/$fileName.mp4"

            // Encoder dimensions are rounded down to multiples of 32
            val isStart = avPackerClient.start(
                path,
                EncodeParam(
                    VideoEncodeParam(
                        width / 32 * 32,
                        height / 32 * 32,
                        bitrate, frameRate
                    ),
                    AudioEncodeParam(
                        16000,
                        ChannelConfig.LEFT,
                        DEFAULT_SAMPLE_FORMAT,
                        bitrate = 16000
                    )
                )
            )

            if (isStart) {
                // The mixed-audio listener is added only after the packer has started.
                client.addAllAudioDataMixedListener(qnAudioFrameListener)
                callback?.onStart(path)
                // The callback is kept only on success, so stopMediaRecorder reports onStop only
                // for a recording that started.
                mLocalRecorderCallback = callback
            } else {
                callback?.onError(-1, "Status error")
            }
        }

        // If capture is already running, for example for a screen share, recording starts at once
        // with no new capture request.
        if (screeTrack.isStart.not()) {
            screeTrack.start(
                activity,
                object : ScreenCaptureTrack.ScreenCaptureServiceCallBack {
                    override fun onStart() {
                        startRecordCall?.invoke()
                    }

                    override fun onError(code: Int, msg: String) {
                        callback?.onError(code, msg)
                    }
                })

        } else {
            startRecordCall?.invoke()
        }
    }

    /**
     * Capture is stopped only when no share is publishing. The audio listener is removed before
     * the audio track and the packer stop, so no mixed frame arrives after the track is stopped.
     * Without a started recording there is no callback to notify.
     */
    fun stopMediaRecorder(client: QNRTCClient) {
        AVLog.d("QRecorder", "customTrackPublisher.isStart")
        if (customTrackPublisher.isStart.not()) {
            screeTrack.stop()
        }
        AVLog.d("QRecorder", "removeAllAudioDataMixedListener")
        client.removeAllAudioDataMixedListener(qnAudioFrameListener)
        customAudioTrack.stop()

        avPackerClient.stop()
        AVLog.d("QRecorder", "  avPackerClient.stop()")
        mLocalRecorderCallback?.onStop()
        mLocalRecorderCallback = null
    }

    /**
     * Follows the same capture-first pattern as startMediaRecorder. The publisher is started on
     * the capture's work handler. The track it returns is nullable and is passed on to
     * onCreateTrack as is.
     */
    fun createScreenShareTrack(
        activity: FragmentActivity,
        config: QNCustomVideoTrackConfig,
        callback: QNScreenShareCallback?
    ) {
        var startRecordCall: (() -> Unit?)? = null
        startRecordCall = {
            val track = customTrackPublisher.start(
                config,
                screeTrack.offscreenSurfaceHelper.mWorkHandler
            )
            callback?.onCreateTrack(track)
        }

        if (screeTrack.isStart.not()) {
            screeTrack.start(
                activity,
                object : ScreenCaptureTrack.ScreenCaptureServiceCallBack {
                    override fun onStart() {
                        startRecordCall?.invoke()
                    }

                    override fun onError(code: Int, msg: String) {
                        callback?.onError(code, msg)
                    }
                })
        } else {
            startRecordCall?.invoke()
        }
    }

    /**
     * Only clears the publisher flag. Capture is stopped only if the packer's muxer status is
     * STATE_RELEASE or STATE_UNKNOWN.
     */
    fun releaseScreenShareTrack(context: Context) {
        customTrackPublisher.stopPushJob()
        if (avPackerClient.muxerStatus == MuxerStatus.STATE_RELEASE || avPackerClient.muxerStatus == MuxerStatus.STATE_UNKNOWN) {
            screeTrack.stop()
        }
    }

    /**
     * Each mixed frame is copied into a new array of qnAudioFrame.size bytes. The channel and
     * sample format are fixed to LEFT and 16-bit PCM; only the sample rate comes from the frame's
     * format.
     */
    private val qnAudioFrameListener = QNAudioFrameListener { qnAudioFrame ->
        val channelFormat = ChannelConfig.LEFT

        val bitsPerSample = qnAudioFrame.format.bitsPerSample
        val sampleFormat = SampleFormat.ENCODING_PCM_16BIT
        var csd: ByteArray? = null
        csd = ByteArray(qnAudioFrame.size)

        // Setting the limit to size and the position to 0 makes get read exactly size bytes from
        // the start of the buffer. Any earlier read position is discarded.
        qnAudioFrame.buffer.limit(0 + qnAudioFrame.size)
        qnAudioFrame.buffer.position(0)
        qnAudioFrame.buffer.get(csd)
        customAudioTrack.pushVideoFrame(
                AudioFrame(
                        qnAudioFrame.format.sampleRate,
                        channelFormat,
                        sampleFormat,
                        csd
                )
        )

    }


}
