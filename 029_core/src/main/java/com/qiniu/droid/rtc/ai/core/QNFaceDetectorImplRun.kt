/*
 * Captures one frame from a video track, scales it to the capture size and encodes it as JPEG,
 * then Base64. It posts the image with the face options as JSON to the detector's faceDetect URL.
 * The typed reply, with its request ID copied in, goes to the callback if one is given.
 */
package com.qiniu.droid.rtc.ai.core

import android.graphics.Bitmap
import android.util.Base64

import com.google.gson.JsonObject
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNFaceDetector
import com.qiniu.droid.rtc.ai.core.http.HttpClient
import com.qiniu.droid.rtc.ai.core.util.QNBitMapUtil
import com.qiniu.droid.rtc.ai.faceDetect.QNFaceDetect
import com.qiniu.droid.rtc.ai.faceDetect.QNFaceDetectParam

import java.io.ByteArrayOutputStream

internal suspend fun runFaceDetect(
    videoTrack: QNTrack,
    param: QNFaceDetectParam,
    outStream: ByteArrayOutputStream,
    detector: QNFaceDetectorImpl,
    callback: QNFaceDetector.QNFaceDetectCallback?
){
    val videoFrame=VideoOneFrameIntercept().capture(videoTrack)
    val bitmap = QNBitMapUtil.convertFrame656(videoFrame, param.captureWidth, param.captureHeight);
    // The caller must pass an empty stream, because toByteArray returns every byte written to it
    // so far.
    bitmap.compress(Bitmap.CompressFormat.JPEG,param.captureQuality,outStream)
    val bytes=outStream.toByteArray()
    val imageB64=Base64.encodeToString(bytes,Base64.DEFAULT)
    val base= JsonObject()
    // The liveness setting is sent twice, under this key and under liveness_control.
    base.addProperty("livenessControl",param.livenessControl)
    base.addProperty("face_type","LIVE")
    base.addProperty("image_type","BASE64")
    base.addProperty("image",imageB64)
    base.addProperty("face_field",param.faceField)
    base.addProperty("max_face_num",param.maxFaceNum)
    base.addProperty("liveness_control",param.livenessControl)
    base.addProperty("face_sort_type",param.faceSortType)
    base.addProperty("display_corp_image",param.displayCorpImage)
    val jsonReq=toDoraReqModel(base)
    val ret: DoraRespModel<*>? = HttpClient.post(detector.faceDetect, jsonReq.toString(),
        QNFaceDetect::class.java)
    // A null reply throws NullPointerException and a reply of another type throws
    // ClassCastException, so the callback is reached only with a typed reply.
    val resp = ret!!.response as QNFaceDetect
    resp.requestID = ret.request_id
    callback?.onResult(resp)
}
