package com.qiniu.droid.rtc.ai.core

import android.util.Base64
import com.google.gson.JsonObject
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNOCRDetector
import com.qiniu.droid.rtc.ai.core.http.HttpClient
import com.qiniu.droid.rtc.ai.core.util.QNBitMapUtil
import com.qiniu.droid.rtc.ai.core.util.backGround
import com.qiniu.droid.rtc.ai.core.util.code
import com.qiniu.droid.rtc.ai.ocr.OCRDetect
import com.qiniu.droid.rtc.ai.ocr.OCRDetectParam
import java.io.ByteArrayOutputStream
import java.util.HashMap

/**
 * Same one-frame flow as ID-card detection, but convertFrame encodes the frame and it is sent as a
 * data URI.
 */
internal class QNOCRDetectorImpl {
    private val orcurl = "https://ap-open-z0.qiniuapi.com/dora-sdk/api/general-ocr"
    fun run(videoTrack: QNTrack, param: OCRDetectParam, callback: QNOCRDetector.QNOCRDetectorCallback?) {
        val outStream = ByteArrayOutputStream()
        backGround {
            doWork {
                val videoFrame = VideoOneFrameIntercept().capture(videoTrack)
                QNBitMapUtil.convertFrame(videoFrame, outStream)
                val data = if (param.isMirror) QNBitMapUtil.setMirror(outStream.toByteArray()) else outStream.toByteArray()
                // The prefix declares a generic octet-stream type, not an image type.
                val imageB64 = "data:application/octet-stream;base64," + Base64.encodeToString(data, Base64.DEFAULT)
                val jsonObject = JsonObject().apply {
                    // Gson keeps "data.uri" as one literal key and does not nest it.
                    addProperty("data.uri", imageB64)
                }
                val jsonReq = jsonObject.toDoraReqModel()
                val headers = HashMap<String, String>()
                // The Host header matches the host in orcurl.
                headers["Host"] = "ap-open-z0.qiniuapi.com"
                val ret = HttpClient.post(orcurl, jsonReq.toString(), OCRDetect::class.java, headers)
                (ret.response as OCRDetect).requestID = ret.request_id
                callback?.onResult(ret.response)
            }
            // A failure becomes an OCRDetect with only errorCode and errorMsg set.
            catchError { e ->
                callback?.onResult(OCRDetect().apply {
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
