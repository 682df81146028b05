package com.qiniu.droid.rtc.ai;

import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.ai.core.QNOCRDetectorImpl;
import com.qiniu.droid.rtc.ai.ocr.OCRDetect;
import com.qiniu.droid.rtc.ai.ocr.OCRDetectParam;

public class QNOCRDetector {

    /**
     * Recognizes text in one grabbed frame; the result or the error (1001, "video frame timeout",
     * when no frame comes in time) goes to callback.
     */
    public static void run(QNTrack qnVideoTrack, OCRDetectParam ocrDetectParam, QNOCRDetectorCallback callback) {
        new QNOCRDetectorImpl().run(qnVideoTrack, ocrDetectParam, callback);
    }

    public interface QNOCRDetectorCallback {
        void onResult(OCRDetect ocrDetect);
    }
}
