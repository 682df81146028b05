/*
 * Runs general OCR on a video track in a backGround block: doWork passes the track, parameters and
 * this instance to runOCRDetect, and catchError reports failures through the callback.
 */
package com.qiniu.droid.rtc.ai.core

import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.ai.QNOCRDetector
import com.qiniu.droid.rtc.ai.core.util.backGround
import com.qiniu.droid.rtc.ai.core.util.getCode
import com.qiniu.droid.rtc.ai.ocr.OCRDetect
import com.qiniu.droid.rtc.ai.ocr.OCRDetectParam
import java.io.ByteArrayOutputStream

internal class QNOCRDetectorImpl {
    internal val orcurl = "https://ap-open-z0.qiniuapi.com/dora-sdk/api/general-ocr"
    fun run(videoTrack: QNTrack, param: OCRDetectParam, callback: QNOCRDetector.QNOCRDetectorCallback?) {
        val outStream = ByteArrayOutputStream()
        backGround {
            doWork {
                runOCRDetect(videoTrack, param, this@QNOCRDetectorImpl, callback)
            }
            // A failure becomes an OCRDetect result with errorCode from getCode and the exception
            // message; with a null callback it is dropped.
            catchError { e ->
                callback?.onResult(OCRDetect().apply {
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
