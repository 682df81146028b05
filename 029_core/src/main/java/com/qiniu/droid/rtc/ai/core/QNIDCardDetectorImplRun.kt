/*
 * Captures one frame from a video track, scales it and encodes it as JPEG, and mirrors the JPEG
 * bytes when asked. It posts them in Base64 with the ID card options as JSON to the detector's
 * url. The reply, with its request ID set, goes to the callback if present.
 */
package com.qiniu.droid.rtc.ai.core

import android.graphics.Bitmap
import android.util.Base64

import com.google.gson.JsonObject
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNIDCardDetector
import com.qiniu.droid.rtc.ai.core.http.HttpClient
import com.qiniu.droid.rtc.ai.core.util.QNBitMapUtil
import com.qiniu.droid.rtc.ai.orc.QNIDCardDetect
import com.qiniu.droid.rtc.ai.orc.QNIDCardDetectParam

import java.io.ByteArrayOutputStream

internal suspend fun runIDCardDetect(
    videoTrack: QNTrack,
    param: QNIDCardDetectParam,
    outStream: ByteArrayOutputStream,
    detector: QNIDCardDetectorImpl,
    callback: QNIDCardDetector.QNIDCardDetectCallback?
) {
    val videoFrame=VideoOneFrameIntercept().capture(videoTrack)
    val bitmap = QNBitMapUtil.convertFrame656(videoFrame, param.captureWidth, param.captureHeight);
    // The stream must start empty, since its whole contents become the image.
    bitmap.compress(Bitmap.CompressFormat.JPEG,param.captureQuality,outStream)
    var bytes=outStream.toByteArray()
    // When isMirror is false, the stream is read again, which gives the same bytes as the line
    // above.
    bytes= if (param.isMirror)
        QNBitMapUtil.setMirror(bytes)
    else
        outStream.toByteArray()
    val imageB64=Base64.encodeToString(bytes,Base64.DEFAULT)
    val base=JsonObject()
    base.addProperty("ret_image",param.retImage)
    base.addProperty("ret_portrait",param.retPortrait)
    base.addProperty("ref_side",param.refSide)
    base.addProperty("enable_border_check",param.enableBorderCheck)
    base.addProperty("enable_detect_copy",param.enableDetectCopy)
    base.addProperty("image",imageB64)
    val jsonReq=toDoraReqModel(base)
    val ret: DoraRespModel<*>? =
        HttpClient.post(detector.url, jsonReq.toString(),
        QNIDCardDetect::class.java)
    // A null reply, or one of another type, throws here before the callback is reached.
    val resp = ret!!.response as QNIDCardDetect
    resp.requestID = ret.request_id
    callback?.onResult(resp)
}
