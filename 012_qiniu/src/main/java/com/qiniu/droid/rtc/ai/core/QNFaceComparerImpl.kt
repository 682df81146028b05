/*
 * Hands a video track, a target image, both parameter sets and two byte buffers to runFaceCompare
 * on a background task, and reports a thrown error to the callback as a QNFaceCompare result.
 */
package com.qiniu.droid.rtc.ai.core

import android.net.Uri
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNFaceComparer
import com.qiniu.droid.rtc.ai.core.util.backGround
import com.qiniu.droid.rtc.ai.core.util.getCode
import com.qiniu.droid.rtc.ai.faceCompare.QNFaceCompare
import com.qiniu.droid.rtc.ai.faceCompare.QNFaceCompareParam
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
        val baos = ByteArrayOutputStream()
        val baos2 = ByteArrayOutputStream()
        // Both "http" and "https" match, while a Uri with no scheme, such as a bare path, counts
        // as not a network image.
        val isNet = targetImg.scheme?.contains("http") ?: false
        backGround {
            doWork {
                runFaceCompare(videoTrack, captureImgParam, baos, isNet, targetImg, targetImgParam, baos2, faceCompareUrl, callback)
            }
            catchError { e ->
                callback?.onResult(QNFaceCompare().apply {
                    this.errorCode = e.getCode()
                    this.errorMsg = e.message
                })
            }
            // Closes both buffers once the work ends, whether it succeeded or threw.
            onFinally {
                baos.close()
                baos2.close()
            }
        }
    }
}
