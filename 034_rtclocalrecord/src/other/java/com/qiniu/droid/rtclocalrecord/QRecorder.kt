/*
 * Records the screen and the RTC client's mixed audio into an MP4 file and, from the same screen
 * capture, publishes a custom video track for screen sharing. One capture track feeds two
 * consumers: the packer client, which muxes it with the custom audio track, and the track
 * publisher listed in the capture's frame callbacks. Whichever of startMediaRecorder or
 * createScreenShareTrack runs first starts the capture at its own size, and the other reuses it.
 * Each stop path leaves the capture running while the other use is still active: stopping the
 * recording checks the publisher, and releasing the share checks the muxer status.
 */
package com.qiniu.droid.rtclocalrecord

import android.content.Context

import androidx.fragment.app.FragmentActivity

import com.qiniu.droid.rtc.QNAudioFrameListener
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig
import com.qiniu.droid.rtc.QNRTCClient
import com.qiniu.droid.rtc.QNTrack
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
    private val avPackerClient: HapiAVPackerClient =
        HapiAVPackerClient()
    private val customTrackPublisher: CustomTrackPublisher

    private var mLocalRecorderCallback: QNLocalRecorderCallback? = null

    init {
        avPackerClient.attachTrack(screeTrack)
        avPackerClient.attachTrack(customAudioTrack)
        customTrackPublisher = CustomTrackPublisher()
        // Registering the publisher here lets it receive captured frames from the shared track,
        // whether capture was started for recording or for sharing.
        screeTrack.innerFrameCalls.add(customTrackPublisher)
    }

    private val qnAudioFrameListener =
        QNAudioFrameListener { qnAudioFrame ->
            qnAudioFrame.format.bitsPerSample
            // mixed audio is always passed on as 16-bit PCM
            val sampleFormat: SampleFormat = SampleFormat.ENCODING_PCM_16BIT
            // The bytes from position 0 up to size are copied into a new array, so the pushed
            // frame holds its own data rather than the SDK's buffer.
            val csd = ByteArray(qnAudioFrame.size)
            val index = 0
            qnAudioFrame.buffer.limit(index + qnAudioFrame.size)
            qnAudioFrame.buffer.position(index)
            qnAudioFrame.buffer[csd]
            // Pushes the copied PCM into the custom audio track that is attached to the packer,
            // labelled with the SDK frame's sample rate.
            customAudioTrack.pushVideoFrame(
                AudioFrame(
                    qnAudioFrame.format.sampleRate,
                    ChannelConfig.LEFT, sampleFormat, csd
                )
            )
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
        // The start steps are deferred until screen capture is running: they run at once when
        // capture already runs, and otherwise are handed to the capture start callback.
        val startRecordCall =
            {
                run {
                    customAudioTrack.start()
                    val f = File(fileDir)
                    if (!f.exists()) {
                        f.mkdirs()
                    }
                    // For example, fileDir /sdcard/rec and fileName a give /sdcard/rec/a.mp4, and
                    // that path is reported through onStart; a width of 721 and a height of 1281
                    // become 720 by 1280 below.
                    val path = "$fileDir/$fileName.mp4"
                    // video dimensions are rounded down to even values
                    val isStart = avPackerClient.start(
                        path,
                        EncodeParam(
                            VideoEncodeParam(
                                width / 2 * 2, height / 2 * 2, bitrate, frameRate
                            ),
                            AudioEncodeParam(
                                16000,
                                ChannelConfig.LEFT,
                                DEFAULT_SAMPLE_FORMAT, 16000
                            )
                        )
                    )
                    // The mixed-audio listener is added only after the packer has started, so no
                    // audio is pushed before the muxer is ready. The callback is kept only on
                    // success, so onStop is reported only for a recording that started.
                    if (isStart) {
                        client.addAllAudioDataMixedListener(qnAudioFrameListener)
                        callback?.onStart(path)
                        mLocalRecorderCallback = callback
                    } else {
                        callback?.onError(-1, "Status error")
                    }
                }
            }
        // If screen sharing already started the capture, it keeps the size it was started with,
        // and width and height here only set the encoder size.
        if (!screeTrack.isStart) {
            screeTrack.start(
                width, height, activity,
                StartMediaRecorderCallBack(
                    startRecordCall,
                    callback
                )
            )
        } else {
            startRecordCall()
        }

    }

    fun stopMediaRecorder(client: QNRTCClient) {
        AVLog.d("QRecorder","customTrackPublisher.isStart")
        // Capture stays on while the publisher is still sharing the screen.
        if (!customTrackPublisher.isStart) {
            screeTrack.stop()
        }
        AVLog.d("QRecorder","removeAllAudioDataMixedListener")
        // The listener is removed before the audio track and packer stop, so no mixed audio
        // reaches a stopped track.
        client.removeAllAudioDataMixedListener(qnAudioFrameListener)
        customAudioTrack.stop()
        avPackerClient.stop()
        AVLog.d("QRecorder","  avPackerClient.stop()")
        if (mLocalRecorderCallback != null) {
            mLocalRecorderCallback!!.onStop()
        }
        // Cleared so that a second stop call does not report onStop again.
        mLocalRecorderCallback = null
    }

    fun createScreenShareTrack(
        activity: FragmentActivity,
        config: QNCustomVideoTrackConfig,
        callback: QNScreenShareCallback?
    ) {
        val startRecordCall =
            {
                run {
                    // The publisher is given the capture surface helper's work handler, and it
                    // returns the QNTrack that is handed to the caller.
                    val track: QNTrack =
                        customTrackPublisher.start(config, screeTrack.offscreenSurfaceHelper.mWorkHandler)
                    if (callback != null) {
                        callback.onCreateTrack(track)
                    }
                }
            }

        // When recording already runs the capture, the config's encode width and height are not
        // applied to it.
        if (!screeTrack.isStart) {
            screeTrack.start(
                config.videoEncodeFormat.width,
                config.videoEncodeFormat.height,
                activity,
                CreateScreenShareCallBack(
                    startRecordCall,
                    callback
                )
            )
        } else {
            startRecordCall()
        }

    }

    fun releaseScreenShareTrack(context: Context) {
        customTrackPublisher.stopPushJob()
        // Capture is stopped only when the muxer is released or in an unknown state, that is, when
        // no recording is using it.
        if (avPackerClient.muxerStatus === MuxerStatus.STATE_RELEASE
            || avPackerClient.muxerStatus === MuxerStatus.STATE_UNKNOWN
        ) {
            screeTrack.stop()
        }
    }
}
