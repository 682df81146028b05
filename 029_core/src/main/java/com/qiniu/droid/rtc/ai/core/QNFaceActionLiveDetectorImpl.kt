/*
 * Records a video track into an mp4 file, then uploads that video as base64 along with the stored
 * parameters for a face action liveness check. getRequestCode runs separately on a background task
 * and returns a session whose numeric codes are mapped to QNFaceActAction values. start must come
 * before commit, because commit stops the recorder that start built and reads the file at
 * filePath. videoB64 carries state between calls: once a commit has encoded the video, a later
 * commit skips teardown and resends the same string, and start or cancel clears it.
 */
package com.qiniu.droid.rtc.ai.core

import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.Base64
import androidx.annotation.RequiresApi
import com.google.gson.Gson
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNFaceActionLiveDetector
import com.qiniu.droid.rtc.ai.QNRtcAISdkManager
import com.qiniu.droid.rtc.ai.QNRtcAiConfig
import com.qiniu.droid.rtc.ai.core.http.HttpClient
import com.qiniu.droid.rtc.ai.core.util.backGround
import com.qiniu.droid.rtc.ai.core.util.getCode
import com.qiniu.droid.rtc.ai.core.util.rtcVideoFrame2RecordFrame
import com.qiniu.droid.rtc.ai.core.util.FileUtils
import com.qiniu.droid.rtc.ai.core.util.MediaStoreUtils
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActAction
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveCode
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveCodeParam
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveParam
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActionLive
import com.qiniu.droidavbox.avcapture.CustomVideoTrack
import com.qiniu.droidavbox.avcapture.HapiTrackFactory
import com.qiniu.droidavbox.avcapture.Track
import com.qiniu.droidavbox.avencoder.EncodeParam
import com.qiniu.droidavbox.avencoder.VideoEncodeParam
import com.qiniu.droidavbox.avpackerclinet.HapiAVPackerClient
import java.io.File

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class QNFaceActionLiveDetectorImpl {
    val getRequestCodeURL = "https://ai-api.example/dora-sdk/api/face-actlive-session"
    val requestURL = "https://ai-api.example/dora-sdk/api/face-actlive-v2"
    private var filePath: String = ""
    private var customVideoTrack: CustomVideoTrack? = null
    private var avPackerClient: HapiAVPackerClient? = null
    internal var param: QNFaceActLiveParam? = null

    fun getRequestCode(
        param: QNFaceActLiveCodeParam,
        callback: QNFaceActionLiveDetector.QNFaceActionLiveCodeCallback?
    ) {
        backGround {
            doWork {
                val jsonReq = toDoraReqModel(Gson().toJsonTree(param))
                val ret = HttpClient.post(
                    getRequestCodeURL,
                    jsonReq.toString(),
                    QNFaceActLiveCode::class.java
                ) as DoraRespModel<*>
                val resp = ret.response as QNFaceActLiveCode
                // The request id is the session that start and commit record for.
                resp.requestID = ret.request_id
                resp.result?.faceActions = resp.result?.code?.mapNotNull { c ->
                    QNFaceActAction.values().firstOrNull { it.value == c.toString().toDouble().toInt() }
                }
                callback?.onResult(resp)
            }
            catchError {
                // On any failure a fresh QNFaceActLiveCode carries the code from getCode() and the
                // exception message, so the caller gets a result on both paths.
                QNFaceActLiveCode().let { code ->
                    code.errorCode = it.getCode()
                    code.errorMsg = it.message
                    callback?.onResult(code)
                }
            }
        }
    }

    fun start(videoTrack: QNTrack, param: QNFaceActLiveParam) {
        // A new custom track and packer client are built on every start; the track is started and
        // then attached with the encode size, bit rate and frame rate taken from param.
        customVideoTrack = HapiTrackFactory.createCustomVideoTrack()
        customVideoTrack?.start()
        avPackerClient = HapiAVPackerClient().apply {
            attachTrack(
                customVideoTrack as Track, VideoEncodeParam(
                    param.encodeWidth,
                    param.encodeHeight,
                    param.encodeBitRate,
                    param.encodeFPS
                ) as EncodeParam
            )
        }
        // Clearing videoB64 makes the next commit stop this recording and read the new file
        // instead of resending an earlier upload.
        videoB64 = ""
        this.param = param
        // Debug builds on SDK 29 or lower write to a qnrtcai folder on external storage; every
        // other case uses the app cache dir and needs QNRtcAiConfig.context to be set.
        val dir =
            if (QNRtcAISdkManager.isDebug && android.os.Build.VERSION.SDK_INT <= 29) Environment.getExternalStorageDirectory().absolutePath + "/qnrtcai" else QNRtcAiConfig.context!!.cacheDir.absolutePath
        val dirF = File(dir)
        if (!dirF.exists()) {
            // mkdir creates only the last folder, which is enough because both parent paths are
            // existing storage roots.
            dirF.mkdir()
        }
        // The file name is the current time in milliseconds, for example 1234567.mp4 inside dir.
        filePath = dir + "/" + System.currentTimeMillis() + ".mp4"
        avPackerClient?.start(filePath)

        // From here on, frames of videoTrack pass through videoFrameIntercept into the recorder
        // until commit or cancel stops it.
        videoFrameIntercept.run(videoTrack)
    }

    // Feeds every frame to the recorder and keeps a copy of the first one.
    private val videoFrameIntercept: VideoFrameIntercept = VideoFrameIntercept { frame ->
        customVideoTrack?.pushVideoFrame(frame.rtcVideoFrame2RecordFrame())
        if (firstFrame == null) {
            VideoByteFrame().let {
                it.width = frame.width
                it.height = frame.height
                // The bytes are copied into a new array, so later writes to the frame's own array
                // do not change firstFrame.
                it.date = ByteArray(frame.date!!.size)
                System.arraycopy(frame.date!!, 0, it.date!!, 0, frame.date!!.size)
                it.type = frame.type
                it.rotation = frame.rotation
                firstFrame = it
            }

        }
    }
    var firstFrame: VideoByteFrame? = null
    internal var videoB64 = ""
    fun commit(callback: QNFaceActionLiveDetector.QNFaceActionLiveCallback?) {
        var bytes: ByteArray? = null
        // The teardown runs only on the first commit after start. The intercept stops first so no
        // frame is pushed to a stopped track, and the packer stops before its file is read.
        if (TextUtils.isEmpty(videoB64)) {
            videoFrameIntercept.stop()
            customVideoTrack?.stop()
            avPackerClient?.stop()
            avPackerClient?.release()
            customVideoTrack?.release()
            val file = File(filePath)
            // With no file, nothing was recorded, so commit reports 1001 and makes no request.
            if(!file.exists()){
                QNFaceActionLive().let {
                    it.errorCode = 1001
                    it.errorMsg = "video frame timeout"
                    callback?.onResult(it)
                }
                return
            }
            // The bytes are read before the file may be deleted below.
            bytes = FileUtils.getContent(filePath)
            // In debug builds the file is kept. Above SDK 29 it is also added to MediaStore,
            // because the recording was written to the cache dir.
            if (QNRtcAISdkManager.isDebug) {
                if (android.os.Build.VERSION.SDK_INT > 29) {
                    MediaStoreUtils.insertVideoToMediaStore(QNRtcAiConfig.context, filePath)
                }
            } else {
                file.delete()
            }
        }
        backGround {
            doWork {
                if (TextUtils.isEmpty(videoB64)) {
                    // bytes is null only when videoB64 was already set, so the empty fallback is
                    // never the value that gets sent.
                    videoB64 = Base64.encodeToString(bytes ?: ByteArray(0), Base64.DEFAULT)
                }
                val jsonObject = Gson().toJsonTree(param).asJsonObject
                jsonObject.addProperty("video_b64", videoB64)
                val jsonReq = toDoraReqModel(jsonObject)
                val ret = HttpClient.post(
                    requestURL,
                    jsonReq.toString(),
                    QNFaceActionLive::class.java
                ) as DoraRespModel<*>
                callback?.onResult(ret.response as QNFaceActionLive)
            }
            // Any failure in the request reaches the same callback with its code and the
            // exception message.
            catchError {
                QNFaceActionLive().let { result ->
                    result.errorCode = it.getCode()
                    result.errorMsg = it.message
                    callback?.onResult(result)
                }
            }
        }
    }

    /**
     * Cancel stops and releases the recorder like commit, but it reads no file, makes no request
     * and calls no callback; the recorded file stays at filePath.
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
