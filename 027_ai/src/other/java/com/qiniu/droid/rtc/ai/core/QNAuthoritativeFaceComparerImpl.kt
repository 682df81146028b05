/*
 * Takes one JPEG video frame, either captured from a track or supplied by the caller, and sends it
 * for face verification. The frame is scaled, re-encoded as JPEG into a stream and Base64-encoded.
 * It is then posted as JSON together with the session ID, real name and ID card number, and the
 * reply comes back as a QNAuthoritativeFace. Both public run overloads do this inside backGround
 * and hand the result to the callback. Each creates its own stream, passes it to the private run
 * and closes it in onFinally.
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
import com.qiniu.droid.rtc.ai.core.util.QNBitMapUtil

import java.io.ByteArrayOutputStream

class QNAuthoritativeFaceComparerImpl {
    private val facehdphotoauth = "https://ap-open.example/dora-sdk/api/face-hdphotoauth"

    fun run(videoTrack: QNTrack, param: QNAuthoritativeFaceParam, callback: QNAuthoritativeFaceComparerCallback?) {
        // The stream is created outside the background block so that onFinally can close it.
        val outStream = ByteArrayOutputStream()

        backGround {
            doWork {
                // grab a single frame from the track, then compare it
                val intercept = VideoOneFrameIntercept()
                // The cast throws ClassCastException if capture returns any other frame type.
                val videoFrame = intercept.capture(videoTrack) as JpegVideoFrame

                run(videoFrame, outStream, param).also {
                    callback?.onResult(it)
                }
            }

            catchError {
                // On failure the callback receives a default-constructed QNAuthoritativeFace
                // instead of a parsed reply.
                callback?.onResult(QNAuthoritativeFace())
            }
            onFinally {
                outStream.close()
            }
        }
    }

    /**
     * This overload skips the capture step for callers that already hold a frame.
     */
    fun run(
        videoFrame: JpegVideoFrame,
        param: QNAuthoritativeFaceParam,
        callback: QNAuthoritativeFaceComparerCallback?
    ) {
        val outStream = ByteArrayOutputStream()

        backGround {
            doWork {
                run(videoFrame, outStream, param).also {
                    callback?.onResult(it)
                }
            }

            catchError {
                callback?.onResult(QNAuthoritativeFace())
            }
            onFinally {
                outStream.close()
            }
        }
    }

    private suspend fun run(
        videoFrame: JpegVideoFrame,
        outStream: ByteArrayOutputStream,
        param: QNAuthoritativeFaceParam
    ): QNAuthoritativeFace {
        val bitmap = QNBitMapUtil.convertFrame656(videoFrame, param.captureWidth, param.captureHeight)
        // Bitmap.compress expects captureQuality in the range 0 to 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, param.captureQuality, outStream)

        val bytes = outStream.toByteArray()
        // Base64.DEFAULT inserts line breaks into the encoded text.
        val imageB64 = Base64.encodeToString(bytes, Base64.DEFAULT)

        val jsonObject = JsonObject()
        jsonObject.addProperty("session_id", param.sessionID)
        jsonObject.addProperty("realname", param.realName)
        jsonObject.addProperty("idcard", param.idCard)
        jsonObject.addProperty("photo_b64", imageB64)
        val jsonReq = toDoraReqModel(jsonObject)
        val ret = HttpClient.post(
            facehdphotoauth,
            jsonReq.toString(),
            QNAuthoritativeFace::class.java
        ) as DoraRespModel<*>

        val face = ret.response as QNAuthoritativeFace
        // Copies the request ID from the response envelope onto the returned face.
        face.requestID = ret.request_id
        return face
    }
}
