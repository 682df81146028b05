package com.qiniu.droid.rtc.ai;

import app.ai.engine.core.internal.VideoFrameGrabber;
import app.ai.verify.AiVerifier;

import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.ai.ocr.OCRDetect;
import com.qiniu.droid.rtc.ai.ocr.OCRDetectParam;

import org.webrtc.VideoFrame;

public class QNOCRDetector {

    /**
     * Recognizes text in one grabbed frame; the result or a timeout error goes to callback.
     */
    public static void run(QNTrack qnVideoTrack, OCRDetectParam ocrDetectParam, QNOCRDetectorCallback callback) {

        VideoFrameGrabber frameGrabber = new VideoFrameGrabber(qnVideoTrack, videoFrame -> {
            AiVerifier aiVerifier = new AiVerifier();
            aiVerifier.recognizeText(videoFrame, ocrDetectParam.isMirror, ocrDetect -> {
                callback.onResult(ocrDetect);
                return null;
            });
            return null;
        }, () -> {
            OCRDetect ocrDetect = new OCRDetect();
            ocrDetect.code = 1001;
            ocrDetect.message = "video frame timeout";
            callback.onResult(ocrDetect);
            return null;
        });
        frameGrabber.start();

    }

    public interface QNOCRDetectorCallback {
        void onResult(OCRDetect ocrDetect);
    }
}
