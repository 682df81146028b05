package com.qiniu.droid.rtc.ai;

import app.ai.engine.core.internal.VideoFrameGrabber;
import app.ai.verify.AiVerifier;

import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.ai.authoritativeFace.QNAuthoritativeFace;
import com.qiniu.droid.rtc.ai.authoritativeFace.QNAuthoritativeFaceParam;

import org.webrtc.VideoFrame;

public class QNAuthoritativeFaceComparer {

    /**
     * Verifies one grabbed frame against realName and idCard; the result or a timeout error goes
     * to callback.
     */
    public static void run(QNTrack qnVideoTrack, QNAuthoritativeFaceParam param, QNAuthoritativeFaceComparerCallback callback) {
        if (param == null) {
            param = new QNAuthoritativeFaceParam();
        }
        // Lambdas need an effectively final variable, and param is reassigned above.
        final QNAuthoritativeFaceParam faceParam = param;
        VideoFrameGrabber frameGrabber = new VideoFrameGrabber(qnVideoTrack, videoFrame -> {
            AiVerifier aiVerifier = new AiVerifier();
            // Each request carries a new random string, e.g. "0.734...".
            aiVerifier.authenticateFace(videoFrame, Math.random() + "", faceParam.realName, faceParam.idCard, qnAuthoritativeFace -> {
                callback.onResult(qnAuthoritativeFace);
                return null;
            });
            return null;
        }, () -> {
            QNAuthoritativeFace qnAuthoritativeFace = new QNAuthoritativeFace();
            qnAuthoritativeFace.errorCode = 1001;
            qnAuthoritativeFace.errorMsg = "video frame timeout";
            callback.onResult(qnAuthoritativeFace);
            return null;
        });
        frameGrabber.start();
    }

    public interface QNAuthoritativeFaceComparerCallback {
        void onResult(QNAuthoritativeFace qnAuthoritativeFace);
    }
}
