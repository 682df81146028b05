/*
 * Runs OCR on a video track by handing a waiter the track, a frame handler and a timeout handler;
 * the caller's callback gets either the detector's result or an OCRDetect carrying code 1001.
 */
package com.qiniu.droid.rtc.ai;

import a.a.a.a.a.VideoFrameWaiter;
import a.a.a.a.a.j.OCRFrameDetector;

import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.ai.ocr.OCRDetect;

import kotlin.Unit;

import org.webrtc.VideoFrame;

public class QNOCRDetector {

    public interface QNOCRDetectorCallback {
        void onResult(OCRDetect detect);
    }

    public static void run(QNTrack track, QNOCRDetectorCallback callback) {
        VideoFrameWaiter waiter = new VideoFrameWaiter(
                track,
                frame -> {
                    // A new detector is built for each frame the waiter passes to this handler.
                    OCRFrameDetector detector = new OCRFrameDetector();
                    detector.detect(frame, detect -> {
                        callback.onResult(detect);
                        // Returning null satisfies the Kotlin Unit return type these lambdas
                        // implement.
                        return null;
                    });
                    return null;
                },
                () -> {
                    // No frame arrived in time: report a timeout result
                    OCRDetect detect = new OCRDetect();
                    detect.code = 1001;
                    detect.message = "video frame timeout";
                    callback.onResult(detect);
                    return null;
                }
        );
        waiter.start();
    }
}
