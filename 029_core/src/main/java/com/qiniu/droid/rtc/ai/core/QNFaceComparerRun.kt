/*
 * Runs one face comparison: it grabs a single frame from a video track, scales it and encodes it
 * as JPEG and base64, then pairs it with a target image. It posts both images as a two-element
 * array and hands the parsed result to the callback. As a suspend function it waits for the frame.
 * It catches nothing, so frame, decode or HTTP errors reach the caller. The JPEG bytes are
 * appended to the supplied streams, so anything already in them is sent as well.
 */
package com.qiniu.droid.rtc.ai.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNFaceComparer
import com.qiniu.droid.rtc.ai.core.http.HttpClient
import com.qiniu.droid.rtc.ai.core.util.QNBitMapUtil
import com.qiniu.droid.rtc.ai.faceCompare.QNFaceCompare
import com.qiniu.droid.rtc.ai.faceCompare.QNFaceCompareParam
import java.io.ByteArrayOutputStream

internal suspend fun runFaceCompare(
    videoTrack: QNTrack,
    captureImgParam: QNFaceCompareParam,
    baos: ByteArrayOutputStream,
    isNet: Boolean,
    targetImg: Uri,
    targetImgParam: QNFaceCompareParam,
    baos2: ByteArrayOutputStream,
    faceCompareUrl: String,
    callback: QNFaceComparer.QNFaceCompareCallback?
) {
    // Suspends until the track delivers one frame.
    val videoFrame = VideoOneFrameIntercept().capture(videoTrack)
    val bm = QNBitMapUtil.convertFrame656(
        videoFrame,
        captureImgParam.captureWidth,
        captureImgParam.captureHeight
    )
    // captureQuality is the JPEG quality, which Bitmap.compress takes in the range 0 to 100.
    bm.compress(Bitmap.CompressFormat.JPEG, captureImgParam.captureQuality, baos)
    val facesCapture = baos.toByteArray()
    val imageB64 = Base64.encodeToString(facesCapture, Base64.DEFAULT)

    val jsonObject = JsonArray()
    val jsonObjectImg1 = JsonObject()
    jsonObjectImg1.addProperty("image_type", "BASE64")
    jsonObjectImg1.addProperty("image", imageB64)
    jsonObjectImg1.addProperty("face_type", captureImgParam.faceType)
    jsonObjectImg1.addProperty("liveness_control", captureImgParam.livenessControl)
    jsonObjectImg1.addProperty("quality_control", captureImgParam.qualityControl)
    jsonObjectImg1.addProperty("face_sort_type", captureImgParam.faceSortType)
    jsonObjectImg1.addProperty("spoofing_control", captureImgParam.spoofingControl)

    // For a network target the Uri string is sent as is, with image_type URL. Otherwise the file
    // at the Uri's path is decoded and re-encoded as JPEG with the target's quality.
    val img2B64 = if (isNet) {
        targetImg.toString()
    } else {
        val bitmap = BitmapFactory.decodeFile(targetImg.path)
        bitmap.compress(Bitmap.CompressFormat.JPEG, targetImgParam.captureQuality, baos2)
        Base64.encodeToString(baos2.toByteArray(), Base64.DEFAULT) ?: ""
    }

    val jsonObjectImg2 = JsonObject()
    jsonObjectImg2.addProperty("image_type", if (isNet) "URL" else "BASE64")
    jsonObjectImg2.addProperty("image", img2B64)
    jsonObjectImg2.addProperty("face_type", targetImgParam.faceType)
    jsonObjectImg2.addProperty("liveness_control", targetImgParam.livenessControl)
    jsonObjectImg2.addProperty("quality_control", targetImgParam.qualityControl)
    jsonObjectImg2.addProperty("face_sort_type", targetImgParam.faceSortType)
    jsonObjectImg2.addProperty("spoofing_control", targetImgParam.spoofingControl)

    // The captured frame is always the first element and the target image the second.
    jsonObject.add(jsonObjectImg1)
    jsonObject.add(jsonObjectImg2)

    val req = toDoraReqModel(jsonObject)
    val json: String = req.toString()
    val res: DoraRespModel<*> =
        HttpClient.post(faceCompareUrl, json, QNFaceCompare::class.java) as DoraRespModel<*>
    (res.response as QNFaceCompare).requestID = res.request_id
    callback?.onResult(res.response as QNFaceCompare)
}
