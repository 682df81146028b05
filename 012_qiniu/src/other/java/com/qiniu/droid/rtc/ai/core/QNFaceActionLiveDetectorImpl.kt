/*
 * Records a video track's frames into an MP4 file and sends it, base64-encoded, to a remote
 * face-action liveness check, reporting the parsed result through a callback. getRequestCode is a
 * separate step: it asks the server for an action code and turns each digit into an action. start
 * must come before commit or cancel, because it creates the recorder and sets param, filePath and
 * videoB64, which commit reads later on a background task. commit and cancel both stop and release
 * the recorder. Only commit sends anything.
 */
package com.qiniu.droid.rtc.ai.core

import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.Base64

import androidx.annotation.RequiresApi

import com.google.gson.JsonObject
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNFaceActionLiveDetector
import com.qiniu.droid.rtc.ai.QNRtcAISdkManager
import com.qiniu.droid.rtc.ai.QNRtcAiConfig
import com.qiniu.droid.rtc.ai.core.http.HttpClient
import com.qiniu.droid.rtc.ai.core.util.FileUtils
import com.qiniu.droid.rtc.ai.core.util.MediaStoreUtils
import com.qiniu.droid.rtc.ai.core.util.backGround
import com.qiniu.droid.rtc.ai.core.util.getCode
import com.qiniu.droid.rtc.ai.core.util.rtcVideoFrame2RecordFrame
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActAction
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveCode
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveCodeParam
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveParam
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActionLive
import com.qiniu.droidavbox.avcapture.CustomVideoTrack
import com.qiniu.droidavbox.avcapture.HapiTrackFactory
import com.qiniu.droidavbox.avcapture.Track
import com.qiniu.droidavbox.avpackerclinet.HapiAVPackerClient
import com.qiniu.droidavbox.avparam.EncodeParam
import com.qiniu.droidavbox.avparam.VideoEncodeParam

import java.io.File

import org.json.JSONObject
import org.webrtc.VideoFrame

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class QNFaceActionLiveDetectorImpl {
    val requestURL: String = "https://api.example/dora-sdk/api/face-actlive-v2"
    val getRequestCodeURL: String = "https://api.example/dora-sdk/api/face-actlive-session"

    /**
     * Set by start to a timestamped MP4 path. commit checks and reads this file.
     */
    private var filePath = ""

    //用于录屏
    private var customVideoTrack: CustomVideoTrack? = null
    private var avPackerClient: HapiAVPackerClient? = null

    internal var param: QNFaceActLiveParam? = null
    /**
     * Each intercepted frame is converted and pushed into the recording track. Only the first
     * frame seen is kept; later frames do not replace it.
     */
    private val videoFrameIntercept = VideoFrameIntercept {
        customVideoTrack?.pushVideoFrame(it.rtcVideoFrame2RecordFrame())
        if (firstFrame == null) {
            firstFrame = it
        }
    }
    var firstFrame: VideoFrame? = null

    /**
     * When this is non-empty, commit skips stopping the recorder and sends this string as the
     * video instead of the recorded file. start and cancel clear it.
     */
    internal var videoB64 = ""

    /**
     * Runs on a background task and posts the minimum and maximum code lengths. The response gets
     * the envelope's request id. Failures reach the callback as a result carrying an error code
     * and message.
     */
    fun getRequestCode(param: QNFaceActLiveCodeParam, callback: QNFaceActionLiveDetector.QNFaceActionLiveCodeCallback?) {
        backGround {
            doWork {
                val params = JsonObject().apply {
                    addProperty("min_code_length", param.min_code_length)
                    addProperty("max_code_length", param.max_code_length)
                }
                val requestModel = params.toDoraReqModel()
                val ret = HttpClient.post(getRequestCodeURL, requestModel.toString(), QNFaceActLiveCode::class.java)
                (ret.response as QNFaceActLiveCode).requestID = ret.request_id
                val actList = mutableListOf<QNFaceActAction>()
                ret.response?.result?.code?.forEach {
                    // Each code element is converted to an Int through its string form, so a
                    // non-numeric element throws NumberFormatException. A number that matches no
                    // action falls back to BLINK.
                    val value = it.toString().toInt()
                    val action = when (value) {
                        QNFaceActAction.BLINK.value -> QNFaceActAction.BLINK
                        QNFaceActAction.LIFT_UP.value -> QNFaceActAction.LIFT_UP
                        QNFaceActAction.LOW_DOWN.value -> QNFaceActAction.LOW_DOWN
                        QNFaceActAction.SHAKE.value -> QNFaceActAction.SHAKE
                        else -> { QNFaceActAction.BLINK}
                    }
                    actList.add(action)
                }
                // The mapped list replaces faceActions and keeps the order of the code.
                ret.response?.result?.faceActions = actList
                callback?.onResult(ret.response as QNFaceActLiveCode)
            }
            catchError {
                callback?.onResult(QNFaceActLiveCode().apply {
                    errorCode = it.getCode()
                    errorMsg = it.message
                })
            }
        }
    }

    //开始录制
    fun start(videoTrack: QNTrack, param: QNFaceActLiveParam) {
        // A new track and packer are created on every start, replacing any previous references.
        customVideoTrack = HapiTrackFactory.createCustomVideoTrack()
        customVideoTrack?.start()

        avPackerClient = HapiAVPackerClient().apply {
            attachTrack(customVideoTrack!! as Track)
        }

        videoB64 = ""
        this.param = param
        // In debug mode on API Q or lower, the file goes to a folder on external storage.
        // Otherwise it goes to the app cache dir, which requires QNRtcAiConfig.context to be set
        // or the !! throws.
        val path = if (QNRtcAISdkManager.isDebug && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            val dir = Environment.getExternalStorageDirectory().absolutePath + "/qnrtcai"
            dir
        } else {
            QNRtcAiConfig.context!!.cacheDir.absolutePath
        }

        val dirF = File(path)
        // mkdir creates only the last directory level.
        if (!dirF.exists()) {
            dirF.mkdir()
        }

        // The name is the current epoch milliseconds followed by .mp4.
        filePath = "$path/${System.currentTimeMillis()}.mp4"
        avPackerClient?.start(filePath, EncodeParam(VideoEncodeParam(param.encodeWidth, param.encodeHeight, param.encodeBitRate, param.encodeFPS), null))
        // Frames start flowing only after the track and packer have started, so every intercepted
        // frame has a running recorder to go to.
        videoFrameIntercept.run(videoTrack)
    }

    fun commit(callback: QNFaceActionLiveDetector.QNFaceActionLiveCallback?) {
        var fileContent: ByteArray? = null
        if (TextUtils.isEmpty(videoB64)) {
            videoFrameIntercept.stop()
            customVideoTrack?.stop()
            avPackerClient?.stop()
            avPackerClient?.release()
            customVideoTrack?.release()
            val videoFile = File(filePath)
            // If no file was written, the callback gets -1001 and the method returns before any
            // request is made.
            if (!videoFile.exists()) {
                callback?.onResult(QNFaceActionLive().apply {
                    errorCode = -1001
                    errorMsg = "video frame timeout"
                })
                return
            }
            // The bytes are read before the non-debug delete below, so deleting the file does not
            // lose the upload.
            fileContent = FileUtils.getContent(filePath)
            // In debug mode on API above Q, the cache-dir file is also copied into MediaStore. In
            // debug mode on Q or lower, it stays in the external folder.
            if (QNRtcAISdkManager.isDebug) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    MediaStoreUtils.insertVideoToMediaStore(QNRtcAiConfig.context, filePath)
                }
            } else {
                videoFile.delete()
            }
        }

        backGround {
            doWork {
                val b64 = if (TextUtils.isEmpty(videoB64)) {
                    Base64.encodeToString(fileContent, Base64.DEFAULT)
                } else videoB64
                val jsonParam = JsonObject().apply {
                    // param is set only by start, so calling commit without start throws inside
                    // doWork.
                    addProperty("session_id", param!!.sessionID)
                    addProperty("type_identify", "action")
                    addProperty("face_field", param!!.faceField)
                    addProperty("video_base64", b64)
                }
                val requestModel = jsonParam.toDoraReqModel()
                val ret = HttpClient.post(requestURL, requestModel.toString(), QNFaceActionLive::class.java)
                (ret.response as QNFaceActionLive).requestID = ret.request_id
                callback?.onResult(ret.response as QNFaceActionLive)
            }
            catchError {
                callback?.onResult(QNFaceActionLive().apply {
                    errorCode = it.getCode()
                    errorMsg = it.message
                    // For a DoraJsonException, the server's own error_code and error_msg are
                    // parsed from the raw JSON, with the exception message appended. If parsing
                    // fails, the generic code and message stay.
                    if (it is DoraJsonException) {
                        try {
                            val json = JSONObject(it.originJson)
                            errorCode = json.optInt("error_code")
                            errorMsg = json.optString("error_msg") + "/" + it.message
                        }catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            }
        }
    }

    /**
     * Stops and releases the recorder without sending anything. The recorded file is left in
     * place.
     */
    fun cancel() {
        videoB64 = ""
        videoFrameIntercept.stop()
        customVideoTrack?.stop()
        avPackerClient?.stop()
        avPackerClient?.release()
        customVideoTrack?.release()
    }
}
