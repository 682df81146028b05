package com.qiniu.droid.rtc.ai;

import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.ai.core.QNFaceDetectorImpl;
import com.qiniu.droid.rtc.ai.faceDetect.QNFaceDetect;
import com.qiniu.droid.rtc.ai.faceDetect.QNFaceDetectParam;

public class QNFaceDetector {

    /**
     * Detects the faces in one frame of the video track; the result or the error goes to callback.
     */
    public static void run(QNTrack videoTrack, QNFaceDetectParam param, QNFaceDetectCallback callback) {
        new QNFaceDetectorImpl().run(videoTrack, param == null ? new QNFaceDetectParam() : param, callback);
    }

    public interface QNFaceDetectCallback {
        void onResult(QNFaceDetect faceDetect);
    }
}
