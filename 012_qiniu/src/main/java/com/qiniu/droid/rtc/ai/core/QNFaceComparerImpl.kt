package com.qiniu.droid.rtc.ai.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Base64.DEFAULT
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNFaceComparer
import com.qiniu.droid.rtc.ai.core.http.HttpClient
import com.qiniu.droid.rtc.ai.core.util.QNBitMapUtil
import com.qiniu.droid.rtc.ai.core.util.backGround
import com.qiniu.droid.rtc.ai.core.util.getCode
import com.qiniu.droid.rtc.ai.faceCompare.QNFaceCompare
import com.qiniu.droid.rtc.ai.faceCompare.QNFaceCompareParam
import org.webrtc.VideoFrame
import java.io.ByteArrayOutputStream

internal class QNFaceComparerImpl {
    private val faceCompareUrl = "https://face-api.example/dora-sdk/api/face-compare-v2"
    fun run(
        videoTrack: QNTrack,
        targetImg: Uri,
        targetImgParam: QNFaceCompareParam,
        captureImgParam: QNFaceCompareParam,
        callback: QNFaceComparer.QNFaceCompareCallback?
    ) {
        // Both streams are created outside the background block so onFinally can close them
        // whatever happens. They are kept separate so the captured JPEG and the target JPEG never
        // share a buffer.
        val baos = ByteArrayOutputStream()
        val baos2 = ByteArrayOutputStream()
        // Any scheme containing "http" (so both http and https) counts as remote; the target then
        // goes by URL instead of bytes. A Uri with no scheme is treated as a local file path.
        val isNet = targetImg.scheme?.contains("http") ?: false
        backGround {
            doWork {
                val videoFrame = VideoOneFrameIntercept().capture(videoTrack) as VideoFrame
                val frameToBitmap = QNBitMapUtil.convertFrame656(
                    videoFrame,
                    captureImgParam.captureWidth,
                    captureImgParam.captureHeight
                )

                frameToBitmap.compress(Bitmap.CompressFormat.JPEG, captureImgParam.captureQuality, baos)
                val image_b64 = Base64.encodeToString(baos.toByteArray(), DEFAULT)
                val jsonObject = JsonArray()
                //人脸1
                val jsonObjectImg1 = JsonObject()
                jsonObjectImg1.addProperty("image_type", "BASE64")
                jsonObjectImg1.addProperty("image", image_b64)
                jsonObjectImg1.addProperty("face_type", captureImgParam.faceType)
                jsonObjectImg1.addProperty("liveness_control", captureImgParam.livenessControl)
                jsonObjectImg1.addProperty("quality_control", captureImgParam.qualityControl)
                jsonObjectImg1.addProperty("face_sort_type", captureImgParam.faceSortType)
                jsonObjectImg1.addProperty("spoofing_control", captureImgParam.spoofingControl)
                //人脸2
                val image2_b64 = if (isNet) {
                    targetImg.toString()
                } else {
                    BitmapFactory.decodeFile(targetImg.path).apply {
                        this.compress(Bitmap.CompressFormat.JPEG, targetImgParam.captureQuality, baos2)
                    }
                    Base64.encodeToString(baos2.toByteArray(), DEFAULT) ?: ""
                }
                val jsonObjectImg2 = JsonObject()
                // Must agree with image2_b64: "URL" when the Uri string is sent, "BASE64" when
                // file bytes are sent.
                jsonObjectImg2.addProperty("image_type", if (isNet) "URL" else "BASE64")
                jsonObjectImg2.addProperty("image", image2_b64)
                jsonObjectImg2.addProperty("face_type", targetImgParam.faceType)
                jsonObjectImg2.addProperty("liveness_control", targetImgParam.livenessControl)
                jsonObjectImg2.addProperty("quality_control", targetImgParam.qualityControl)
                jsonObjectImg2.addProperty("face_sort_type", targetImgParam.faceSortType)
                jsonObjectImg2.addProperty("spoofing_control", targetImgParam.spoofingControl)

                // The captured frame goes first and the target image second.
                jsonObject.add(jsonObjectImg1)
                jsonObject.add(jsonObjectImg2)
                val jsonReq = toDoraReqModel(jsonObject)
                val ret = HttpClient.post(faceCompareUrl, jsonReq.toString(), QNFaceCompare::class.java)
                // Copies the request id from the outer reply onto the inner response, so the
                // callback receives it.
                ret.response.requestID = ret.request_id
                callback?.onResult(ret.response)
            }
            // On failure the callback gets a QNFaceCompare that carries the error code and
            // message, instead of an exception.
            catchError { e ->
                callback?.onResult(QNFaceCompare().apply {
                    this.errorCode = getCode(e)
                    this.errorMsg = e.message
                })
            }
            onFinally {
                baos.close()
                baos2.close()
            }
        }
    }
}
