/*
 * Shares one screen-capture track between two consumers: local MP4 recording through an AV packer
 * client, and an RTC custom video track fed by CustomTrackPublisher, which is registered as a
 * frame receiver on the capture track at construction. Both start paths start screen capture only
 * if it is not already running, and they wait for the capture service callback before going on.
 * Each stop path stops screen capture only when the other consumer is inactive, so recording and
 * screen sharing can end independently of each other.
 */
package com.qiniu.droid.rtclocalrecord

import androidx.fragment.app.FragmentActivity
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig
import com.qiniu.droid.rtc.QNRTCClient
import com.qiniu.droid.rtclocalrecord.interfaces.QNLocalRecorderCallback
import com.qiniu.droid.rtclocalrecord.interfaces.QNScreenShareCallback
import com.qiniu.droidavbox.avcapture.HapiTrackFactory
import com.qiniu.droidavbox.avcapture.ScreenCaptureTrack
import com.qiniu.droidavbox.avencoder.AudioEncodeParam
import com.qiniu.droidavbox.avencoder.VideoEncodeParam
import com.qiniu.droidavbox.avpackerclinet.HapiAVPackerClient
import com.qiniu.droidavbox.avparam.AVChannelConfig
import com.qiniu.droidavbox.avparam.AVLog
import com.qiniu.droidavbox.avparam.AVSampleFormat
import com.qiniu.droidavbox.ioutput.ConnectedStatus
import java.io.File

/**
 *
 * SDK 逻辑
 */
class QRecorder(private val width: Int, private val height: Int) {

    var screeTrack: ScreenCaptureTrack = HapiTrackFactory.createScreenCaptureTrack(null, width, height)
        private set

    private val customAudioTrack = CustomRTCMixAudioTrack()
    private val avPackerClient = HapiAVPackerClient()
    private val customTrackPublisher = CustomTrackPublisher().apply { screeTrack.innerFrameCalls.add(this) }
    private var mLocalRecorderCallback: QNLocalRecorderCallback? = null

    fun startMediaRecorder(
        client: QNRTCClient,
        activity: FragmentActivity,
        fileDir: String,
        fileName: String,
        encodeParam: VideoEncodeParam,
        callback: QNLocalRecorderCallback?
    ) {

        // Attaches the screen track and the mixed RTC audio track to the packer, creates the
        // output directory if it is absent, and starts writing to fileDir/fileName.mp4. For
        // example, "/sdcard/rec" and "a" give "/sdcard/rec/a.mp4".
        val startRecordCall1: () -> Unit? = {
            customAudioTrack.start(client)
            avPackerClient.attachTrack(screeTrack, encodeParam)
            avPackerClient.attachTrack(
                customAudioTrack.audioTrack,
                AudioEncodeParam(16000, AVChannelConfig.MONO, AVSampleFormat.ENCODING_PCM_16BIT, 16000)
            )
            val file = File(fileDir)
            if (!file.exists()) {
                file.mkdirs()
            }
            val path = fileDir + "/" + fileName + ".mp4"
            if (avPackerClient.start(path)) {
                callback?.onStart(path)
                // The callback is stored only when the packer starts, so stopMediaRecorder can
                // report onStop to it.
                this.mLocalRecorderCallback = callback
                Unit
            } else {
                callback?.onError(-1, "Status error")
            }
        }
        // Capture may already be running from createScreenShareTrack, and then recording begins at
        // once without asking the capture service again.
        if (!screeTrack.isStart()) {
            screeTrack.start(
                activity,
                object : ScreenCaptureTrack.ScreenCaptureServiceCallBack {
                    override fun onSuccess() {
                        startRecordCall1.invoke()
                    }

                    override fun onError(code: Int, msg: String?) {
                        callback?.onError(code, msg)
                    }
                }
            )
        } else {
            startRecordCall1.invoke()
        }
    }

    fun stopMediaRecorder(client: QNRTCClient) {
        AVLog.d("QRecorder", "customTrackPublisher.isStart")
        // Screen capture keeps running while the screen-share track is still publishing.
        if (!customTrackPublisher.isStart
        ) {
            screeTrack.stop()
        }
        AVLog.d("QRecorder", "removeAllAudioDataMixedListener")

        customAudioTrack.stop(client)
        // The packer is stopped before its tracks are detached, and only then is the stored
        // callback notified and cleared.
        avPackerClient.stop()
        avPackerClient.detachTrack(customAudioTrack.audioTrack)
        avPackerClient.detachTrack(screeTrack)
        AVLog.d("QRecorder", "  avPackerClient.stop()")
        mLocalRecorderCallback?.onStop()
        mLocalRecorderCallback = null
    }

    fun createScreenShareTrack(
        activity: FragmentActivity, config: QNCustomVideoTrackConfig,
        callback: QNScreenShareCallback?
    ) {
        val createTrackCallback: () -> Unit? = {
            val localTrack = customTrackPublisher.start(config)
            callback?.onCreateTrack(localTrack)
        }
        // As in startMediaRecorder, the screen-share track is created only after capture has
        // started, and at once if capture is already running.
        if (!screeTrack.isStart()) {
            screeTrack.start(
                activity,
                object : ScreenCaptureTrack.ScreenCaptureServiceCallBack {
                    override fun onSuccess() {
                        createTrackCallback.invoke()
                    }

                    override fun onError(code: Int, msg: String?) {
                        callback?.onError(code, msg)
                    }
                }
            )
        } else {
            createTrackCallback.invoke()
        }
    }

    fun releaseScreenShareTrack() {
        customTrackPublisher.stopPushJob()

        // Capture is stopped only when the packer is not connected, that is, when no recording is
        // running. The stopPushJob call before this makes onFrame drop any frames that still
        // arrive.
        if (avPackerClient.connectedStatus
            != ConnectedStatus.CONNECTED_STATUS_CONNECTED
        ) {
            screeTrack.stop()
        }
    }
}
