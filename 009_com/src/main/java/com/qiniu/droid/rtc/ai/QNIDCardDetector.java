package com.qiniu.droid.rtc.ai;

import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.ai.core.QNIDCardDetectorImpl;
import com.qiniu.droid.rtc.ai.orc.QNIDCardDetect;
import com.qiniu.droid.rtc.ai.orc.QNIDCardDetectParam;

public class QNIDCardDetector {

    /**
     * Reads the ID card in one frame of the video track; the result or the error goes to callback.
     */
    public static void run(QNTrack videoTrack, QNIDCardDetectParam param, QNIDCardDetectCallback callback) {
        new QNIDCardDetectorImpl().run(videoTrack, param == null ? new QNIDCardDetectParam() : param, callback);
    }

    public interface QNIDCardDetectCallback {
        void onResult(QNIDCardDetect idCardDetect);
    }
}
