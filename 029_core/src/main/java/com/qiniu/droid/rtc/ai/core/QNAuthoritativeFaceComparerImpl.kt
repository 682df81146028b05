/*
 * Grabs one video frame, or takes a supplied one, turns it into a JPEG, Base64-encodes it and
 * posts it with the session ID, real name and ID card number to a face-photo authentication
 * endpoint. Both public run overloads start work through backGround, hand off to the private
 * suspend run and pass its parsed result to the callback. Each public call makes its own
 * ByteArrayOutputStream, which onFinally closes after either success or error.
 */
package com.qiniu.droid.rtc.ai.core

import android.graphics.Bitmap
import android.util.Base64
import com.google.gson.JsonObject
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNAuthoritativeFaceComparer.QNAuthoritativeFaceComparerCallback
import com.qiniu.droid.rtc.ai.authoritativeFace.QNAuthoritativeFace
import com.qiniu.droid.rtc.ai.authoritativeFace.QNAuthoritativeFaceParam
import com.qiniu.droid.rtc.ai.core.http.HttpClient
import com.qiniu.droid.rtc.ai.core.util.backGround
import com.qiniu.droid.rtc.ai.core.util.getCode
import com.qiniu.droid.rtc.ai.core.util.QNBitMapUtil
import java.io.ByteArrayOutputStream

class QNAuthoritativeFaceComparerImpl {

    /**
     * Endpoint that the private run posts the request body to.
     */
    private val facehdphotoauth = "https://ap-open-z0.qiniuapi.com/dora-sdk/api/face-hdphotoauth"

    fun run(videoTrack: QNTrack,
            param: QNAuthoritativeFaceParam,
            callback: QNAuthoritativeFaceComparerCallback?) {

        val outStream = ByteArrayOutputStream()
        backGround {
            doWork {
                // Grab a single frame from the track before comparing it
                val intercept = VideoOneFrameIntercept()
                val videoFrame = intercept.capture(videoTrack)
                val ret = run(videoFrame, outStream, param)
                callback?.onResult(ret)
            }
            // Failures reach the caller as a result with errorCode and errorMsg set, not as an
            // exception. With a null callback, both outcomes are dropped.
            catchError { e ->
                callback?.onResult(QNAuthoritativeFace().apply { errorCode = e.getCode(); errorMsg = e.message })
            }
            // Closing here rather than inside doWork frees the buffer whether compression, the
            // upload or the callback throws.
            onFinally {
                outStream.close()
            }
        }
    }

    /**
     * Same flow as the track overload, minus the capture step, for callers that already hold a
     * frame.
     */
    fun run(videoFrame: VideoByteFrame,
            param: QNAuthoritativeFaceParam,
            callback: QNAuthoritativeFaceComparerCallback?) {
        val outStream = ByteArrayOutputStream()
        backGround {
            doWork {
                val ret = run(videoFrame, outStream, param)
                callback?.onResult(ret)
            }
            catchError { e ->
                callback?.onResult(QNAuthoritativeFace().apply { errorCode = e.getCode(); errorMsg = e.message })
            }
            onFinally {
                outStream.close()
            }
        }
    }

    private suspend fun run(videoFrame: VideoByteFrame,
            outStream: ByteArrayOutputStream,
            param: QNAuthoritativeFaceParam): QNAuthoritativeFace {

        // The frame is scaled to param.captureWidth by param.captureHeight before encoding.
        val bitmap = QNBitMapUtil.convertFrame656(videoFrame, param.captureWidth, param.captureHeight)
        // captureQuality is passed straight to compress as JPEG quality, which Android reads on a
        // 0 to 100 scale.
        bitmap.compress(Bitmap.CompressFormat.JPEG, param.captureQuality,  outStream)
        val bytes = outStream.toByteArray()
        // Base64.DEFAULT wraps lines in the output, so photo_b64 contains newlines.
        val image_b64 = Base64.encodeToString(bytes,Base64.DEFAULT)

        val jsonObject = JsonObject()
        jsonObject.addProperty("session_id", param.sessionID)
        jsonObject.addProperty("realname", param.realName)
        jsonObject.addProperty("idcard", param.idCard)
        jsonObject.addProperty("photo_b64", image_b64)

        val jsonReq = jsonObject.toDoraReqModel()
        val ret: DoraRespModel<QNAuthoritativeFace> =
            HttpClient.post(facehdphotoauth, jsonReq.toString(), QNAuthoritativeFace::class.java)
        val response = ret.response
        // The request_id from the response envelope is copied onto the result so callers can tell
        // which server request produced it.
        response.requestID = ret.request_id
        return response
    }
}
