package com.qiniu.droid.rtc.ai.core

import android.graphics.Bitmap
import android.util.Base64
import com.google.gson.JsonObject
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNIDCardDetector
import com.qiniu.droid.rtc.ai.core.http.HttpClient
import com.qiniu.droid.rtc.ai.core.util.QNBitMapUtil
import com.qiniu.droid.rtc.ai.core.util.backGround
import com.qiniu.droid.rtc.ai.core.util.code
import com.qiniu.droid.rtc.ai.orc.QNIDCardDetect
import com.qiniu.droid.rtc.ai.orc.QNIDCardDetectParam
import java.io.ByteArrayOutputStream

/**
 * Captures one frame of the track, sends it as JPEG for ID-card recognition, and reports both
 * results and failures through the same callback.
 */
internal class QNIDCardDetectorImpl {
    private val url = "https://ap-open-z0.qiniuapi.com/dora-sdk/api/ocr-idcard"

    fun run(videoTrack: QNTrack, param: QNIDCardDetectParam, callback: QNIDCardDetector.QNIDCardDetectCallback?) {
        // A new stream is made for each call, so concurrent runs never mix image bytes.
        val outStream = ByteArrayOutputStream()
        backGround {
            doWork {
                val videoFrame = VideoOneFrameIntercept().capture(videoTrack)
                val bitmap = QNBitMapUtil.convertFrame656(videoFrame,param.captureWidth,param.captureHeight)
                // Bitmap.compress expects captureQuality to be in the range 0 to 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, param.captureQuality, outStream)
                // Mirroring is applied to the already encoded JPEG bytes, not to the bitmap.
                val data = if (param.isMirror) QNBitMapUtil.setMirror(outStream.toByteArray()) else outStream.toByteArray()
                // Base64.DEFAULT inserts a line break every 76 characters.
                val imageB64 = Base64.encodeToString(data, Base64.DEFAULT)

                val jsonObject = JsonObject().apply {
                    //检测参数
                    addProperty("ret_image", param.retImage)
                    addProperty("ret_portrait", param.retPortrait)                     //是否检测头像图像
                    addProperty("ref_side",param.refSide)                                //指定返回的身份证图像的面
                    addProperty("enable_border_check",param.enableBorderCheck)
                    addProperty("enable_detect_copy",param.enableDetectCopy)            //是否检测翻拍
                    addProperty("image", imageB64)
                }
                val jsonReq=jsonObject.toDoraReqModel()
                val ret = HttpClient.post(url, jsonReq.toString(), QNIDCardDetect::class.java)
                (ret.response as QNIDCardDetect).requestID = ret.request_id
                // With a null callback the request still runs, but the result is dropped.
                callback?.onResult(ret.response)
            }
            // A failure comes back as a result that carries only errorCode and errorMsg.
            catchError { e ->
                callback?.onResult(QNIDCardDetect().apply {
                    errorCode = e.code
                    errorMsg = e.message
                })
            }
            onFinally {
                outStream.close()
            }
        }
    }
}
