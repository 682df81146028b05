/*
 * Runs ID-card detection on a video track in a backGround block: doWork passes the track,
 * parameters, a fresh byte buffer and this instance to runIDCardDetect, and catchError reports
 * failures through the callback.
 */
package com.qiniu.droid.rtc.ai.core

import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNIDCardDetector
import com.qiniu.droid.rtc.ai.core.util.backGround
import com.qiniu.droid.rtc.ai.core.util.getCode
import com.qiniu.droid.rtc.ai.orc.QNIDCardDetect
import com.qiniu.droid.rtc.ai.orc.QNIDCardDetectParam
import java.io.ByteArrayOutputStream

internal class QNIDCardDetectorImpl {
    internal val url = "https://ap-open-z0.qiniuapi.com/dora-sdk/api/ocr-idcard"

    fun run(videoTrack: QNTrack, param: QNIDCardDetectParam, callback: QNIDCardDetector.QNIDCardDetectCallback?) {
        val outStream = ByteArrayOutputStream()
        backGround {
            doWork {
                runIDCardDetect(videoTrack, param, outStream, this@QNIDCardDetectorImpl, callback)
            }
            // A failure arrives through the same onResult call as a success, carrying errorCode
            // from getCode and the exception message; with a null callback it is dropped.
            catchError { e ->
                callback?.onResult(QNIDCardDetect().apply {
                    errorCode = e.getCode()
                    errorMsg = e.message
                })
            }
            onFinally {
                outStream.close()
            }
        }
    }
}
