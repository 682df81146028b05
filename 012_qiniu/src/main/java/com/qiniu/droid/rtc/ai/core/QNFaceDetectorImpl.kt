package com.qiniu.droid.rtc.ai.core

import android.graphics.Bitmap
import android.util.Base64
import com.google.gson.JsonObject
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNFaceDetector
import com.qiniu.droid.rtc.ai.core.http.HttpClient
import com.qiniu.droid.rtc.ai.core.util.QNBitMapUtil
import com.qiniu.droid.rtc.ai.core.util.backGround
import com.qiniu.droid.rtc.ai.core.util.getCode
import com.qiniu.droid.rtc.ai.faceDetect.QNFaceDetect
import com.qiniu.droid.rtc.ai.faceDetect.QNFaceDetectParam
import java.io.ByteArrayOutputStream
import org.webrtc.VideoFrame

internal class QNFaceDetectorImpl {
    private val faceDetect = "https://ap-open-z0.vendor-api.example/dora-sdk/api/face-detect-v2"
    fun run(
        videoTrack: QNTrack, param: QNFaceDetectParam, callback: QNFaceDetector.QNFaceDetectCallback?
    ) {
        // Created outside the background block so that onFinally can close it whether the work
        // succeeds or throws.
        val outStream = ByteArrayOutputStream()
        backGround {
            doWork {
                // grab a single frame from the track
                val vf: VideoFrame = VideoOneFrameIntercept().capture(videoTrack)
                val bmp =
                    QNBitMapUtil.convertFrame656(vf, param.captureWidth, param.captureHeight)
                // Bitmap.compress takes a quality from 0 to 100.
                bmp.compress(Bitmap.CompressFormat.JPEG, param.captureQuality, outStream)
                // Base64.DEFAULT wraps the output with line breaks.
                val imageBase64 = Base64.encodeToString(outStream.toByteArray(), Base64.DEFAULT)
                val reqMod = JsonObject()

                // The same livenessControl value is also sent below under "liveness_control".
                reqMod.addProperty("livenessControl", param.livenessControl)
                reqMod.addProperty("face_type", "LIVE")
                reqMod.addProperty("image_type", "BASE64")
                reqMod.addProperty("image", imageBase64)
                reqMod.addProperty("face_field", param.faceField)
                reqMod.addProperty("max_face_num", param.maxFaceNum)
                reqMod.addProperty("liveness_control", param.livenessControl)
                reqMod.addProperty("face_sort_type", param.faceSortType)
                reqMod.addProperty("display_corp_image", param.displayCorpImage)
                val jsonReq = reqMod.toDoraReqModel()
                val ret = HttpClient.post(faceDetect, jsonReq.toString(), QNFaceDetect::class.java)
                (ret.response as QNFaceDetect).requestID = ret.request_id
                callback?.onResult(ret.response)
            }
            // Failures reach the same callback as a QNFaceDetect carrying only errorCode and
            // errorMsg, so callers tell success from failure by those fields.
            catchError {
                callback?.onResult(QNFaceDetect().apply {
                    errorCode = it.getCode()
                    errorMsg = it.message
                })
            }
            onFinally {
                outStream.close()
            }
        }

    }
}
