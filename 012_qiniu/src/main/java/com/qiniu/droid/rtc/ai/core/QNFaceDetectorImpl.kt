/*
 * Runs face detection for a video track inside a background block and reports failures to the
 * optional callback as a QNFaceDetect carrying an error code and message.
 */
package com.qiniu.droid.rtc.ai.core

import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNFaceDetector
import com.qiniu.droid.rtc.ai.core.util.backGround
import com.qiniu.droid.rtc.ai.core.util.getCode
import com.qiniu.droid.rtc.ai.faceDetect.QNFaceDetect
import com.qiniu.droid.rtc.ai.faceDetect.QNFaceDetectParam
import java.io.ByteArrayOutputStream

internal class QNFaceDetectorImpl {
    internal val faceDetect = "https://ap-open-z0.vendor-api.example/dora-sdk/api/face-detect-v2"
    fun run(
        videoTrack: QNTrack, param: QNFaceDetectParam, callback: QNFaceDetector.QNFaceDetectCallback?
    ) {
        // The stream is created outside the background block so that the finally step can close it
        // however the work ends.
        val outStream = ByteArrayOutputStream()
        backGround {
            doWork {
                // This method reports no successful result itself; only the error path below calls
                // the callback.
                runFaceDetect(videoTrack, param, outStream, this@QNFaceDetectorImpl, callback)
            }
            catchError {
                // With a null callback the error goes nowhere.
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
