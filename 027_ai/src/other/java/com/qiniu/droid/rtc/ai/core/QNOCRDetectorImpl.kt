/*
 * Grabs one frame from a video track, optionally mirrors it, and posts it as a base64 data URI
 * inside a JSON request to a remote text-recognition endpoint. The parsed reply goes to the
 * callback. All of this runs inside backGround, so a capture timeout or a failed request goes to
 * the callback's error handler instead.
 */
package com.qiniu.droid.rtc.ai.core

import android.util.Base64
import com.google.gson.JsonObject
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNOCRDetector
import com.qiniu.droid.rtc.ai.core.http.HttpClient
import com.qiniu.droid.rtc.ai.core.util.QNBitMapUtil
import com.qiniu.droid.rtc.ai.core.util.backGround
import com.qiniu.droid.rtc.ai.ocr.OCRDetect
import com.qiniu.droid.rtc.ai.ocr.OCRDetectParam

internal class QNOCRDetectorImpl {


    private val orcurl: String = "https://ap-open-z0.qiniuapi.com/dora-sdk/api/general-ocr"


    fun run(videoTrack: QNTrack, param: OCRDetectParam, callback: QNOCRDetector.QNOCRDetectorCallback?) {

        backGround {
            doWork {
                val intercept = VideoOneFrameIntercept()
                val videoFrame: JpegVideoFrame = intercept.capture(videoTrack)
                // When isMirror is set, the JPEG bytes are flipped before encoding; otherwise the
                // captured bytes are sent unchanged.
                val vidoData =
                    if (param.isMirror) QNBitMapUtil.setMirror(videoFrame.date) else videoFrame.date
                // Flag 0 is Base64.DEFAULT, which breaks the output into lines.
                val imageB64 =
                    "data:application/octet-stream;base64," + Base64.encodeToString(vidoData, 0)
                val innebJson = JsonObject()
                innebJson.addProperty("data.uri", imageB64)
                val jsonReq = innebJson.toDoraReqModel()
                val map = HashMap<String, String>()
                map["Host"] = "ap-open-z0.qiniuapi.com"
                // The reply's response field is parsed as OCRDetect, and its request_id is copied
                // onto that object before the callback sees it.
                val ret =
                    HttpClient.post(
                        orcurl,
                        jsonReq.toString(),
                        OCRDetect::class.java,
                        map
                    )
                (ret.response as OCRDetect).requestID = ret.request_id
                callback?.onResult(ret.response as OCRDetect)
            }
            catchError { callback.catchErrorHandler().invoke(it) }

        }
    }


}
