/*
 * Captures one frame from a video track as a full-size JPEG and mirrors it when asked. It posts
 * the image as a Base64 data URI in JSON to the detector's orcurl with an explicit Host header,
 * then passes the typed reply and its request ID to the callback.
 */
package com.qiniu.droid.rtc.ai.core

import android.util.Base64

import com.google.gson.JsonObject
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNOCRDetector
import com.qiniu.droid.rtc.ai.core.http.HttpClient
import com.qiniu.droid.rtc.ai.core.util.QNBitMapUtil
import com.qiniu.droid.rtc.ai.ocr.OCRDetect
import com.qiniu.droid.rtc.ai.ocr.OCRDetectParam
import java.io.ByteArrayOutputStream

/**
 * Sends the frame as a JPEG of its full size in a data URI, with no resize, unlike the face and ID
 * card paths.
 */
internal suspend fun runOCRDetect(
    videoTrack: QNTrack,
    param: OCRDetectParam,
    detector: QNOCRDetectorImpl,
    callback: QNOCRDetector.QNOCRDetectorCallback?
){
    val videoFrame=VideoOneFrameIntercept().capture(videoTrack)
    val outStream = ByteArrayOutputStream()
    QNBitMapUtil.convertFrame(videoFrame, outStream)
    var bytes:ByteArray= outStream.toByteArray()

    bytes=if (param.isMirror)
        QNBitMapUtil.setMirror(bytes)
    else
        bytes

    // Base64.DEFAULT wraps its output into lines, so the string carries newlines.
    val imageB64="data:application/octet-stream;base64,"+Base64.encodeToString(bytes,Base64.DEFAULT)
    val base=JsonObject()

    // Gson stores this as one property literally named data.uri, not as a nested object.
    base.addProperty("data.uri",imageB64)

    val jsonReq=toDoraReqModel(base)


    val p =HashMap<String,String>()
    p["Host"]="ap-open-z0.qiniuapi.com";

    val ret: DoraRespModel<*>? = HttpClient.post(detector.orcurl, jsonReq.toString(),OCRDetect::class.java,p)

    val resp = ret!!.response as OCRDetect
    resp.requestID = ret.request_id
    callback?.onResult(resp)
}
