/*
 * Takes one video frame, either captured from a track or passed in directly, scales it to a bitmap
 * and JPEG-encodes it. It Base64-encodes the JPEG and posts it with the session, name and ID-card
 * fields to the comparison endpoint. Both public overloads run this work inside a backGround block
 * and report success and failure through the same optional callback, then close the shared stream.
 */
package com.qiniu.droid.rtc.ai.core

import android.graphics.Bitmap
import android.util.Base64
import com.google.gson.JsonObject
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNAuthoritativeFaceComparer
import com.qiniu.droid.rtc.ai.authoritativeFace.QNAuthoritativeFace
import com.qiniu.droid.rtc.ai.authoritativeFace.QNAuthoritativeFaceParam
import com.qiniu.droid.rtc.ai.core.http.HttpClient
import com.qiniu.droid.rtc.ai.core.util.QNBitMapUtil
import com.qiniu.droid.rtc.ai.core.util.backGround
import com.qiniu.droid.rtc.ai.core.util.getCode
import org.webrtc.VideoFrame
import java.io.ByteArrayOutputStream

class QNAuthoritativeFaceComparerImpl {
    /**
     * 人脸比对接口地址
     */
    private val facehdphotoauth: String = "https://ai-api.example/dora-sdk/api/face-hdphotoauth"

    /**
     * 执行人脸比对
     */
    fun run(
        videoTrack: QNTrack,
        param: QNAuthoritativeFaceParam,
        callback: QNAuthoritativeFaceComparer.QNAuthoritativeFaceComparerCallback?
    ) {
        // Created outside the block so that onFinally can close it whether the work succeeds or
        // fails.
        val outStream = ByteArrayOutputStream()
        backGround {
            doWork {
                val intercept = VideoOneFrameIntercept()
                val frame = intercept.capture(videoTrack)
                // The qualified call targets the private suspend overload that takes a stream, not
                // this public method.
                val ret = this@QNAuthoritativeFaceComparerImpl.run(frame, outStream, param)
                callback?.onResult(ret)
            }
            catchError { e ->
                callback?.onResult(QNAuthoritativeFace().also {
                    it.errorCode = getCode(e)
                    it.errorMsg = e.message
                })
            }
            onFinally {
                outStream.close()
            }
        }
    }

    /**
     * Follows the same flow as the track overload but skips capture.
     */
    fun run(
        videoFrame: VideoFrame,
        param: QNAuthoritativeFaceParam,
        callback: QNAuthoritativeFaceComparer.QNAuthoritativeFaceComparerCallback?
    ) {
        val outStream = ByteArrayOutputStream()
        backGround {
            doWork {
                val ret = this@QNAuthoritativeFaceComparerImpl.run(videoFrame, outStream, param)
                callback?.onResult(ret)
            }
            catchError { e ->
                callback?.onResult(QNAuthoritativeFace().also {
                    it.errorCode = getCode(e)
                    it.errorMsg = e.message
                })
            }
            onFinally {
                outStream.close()
            }
        }
    }

    /**
     * 执行人脸比对
     */
    private suspend fun run(
        videoFrame: VideoFrame,
        outStream: ByteArrayOutputStream,
        param: QNAuthoritativeFaceParam
    ): QNAuthoritativeFace {

        //获取图片数据
        val bitmap = QNBitMapUtil.convertFrame656(videoFrame, param.captureWidth, param.captureHeight)
        // The JPEG bytes accumulate in outStream, which is read back just below.
        bitmap.compress(Bitmap.CompressFormat.JPEG, param.captureQuality, outStream)

        val bytes = outStream.toByteArray()
        // Base64.DEFAULT inserts line breaks into the encoded text.
        val image_b64 = Base64.encodeToString(bytes, Base64.DEFAULT)

        val jsonObject = JsonObject().also {
            it.addProperty("session_id", param.sessionID)
            it.addProperty("realname", param.realName)
            it.addProperty("idcard", param.idCard)
            it.addProperty("photo_b64", image_b64)
        }
        val jsonReq = toDoraReqModel(jsonObject)

        // The wrapper's request_id is copied onto the typed response before it is returned.
        val doraRespModel = HttpClient.post(this@QNAuthoritativeFaceComparerImpl.facehdphotoauth, jsonReq.toString(), QNAuthoritativeFace::class.java)
        (doraRespModel.response as QNAuthoritativeFace).requestID = doraRespModel.request_id

        return doraRespModel.response
    }

}
