package com.qiniu.droid.rtc.ai;

import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.ai.authoritativeFace.QNAuthoritativeFace;
import com.qiniu.droid.rtc.ai.authoritativeFace.QNAuthoritativeFaceParam;
import com.qiniu.droid.rtc.ai.core.QNAuthoritativeFaceComparerImpl;

public class QNAuthoritativeFaceComparer {

    /**
     * Verifies one grabbed frame against realName and idCard; the result or the error (1001 when
     * no frame comes in time) goes to callback.
     */
    public static void run(QNTrack qnVideoTrack, QNAuthoritativeFaceParam param, QNAuthoritativeFaceComparerCallback callback) {
        if (param == null) {
            param = new QNAuthoritativeFaceParam();
        }
        // Each request carries a new random string, e.g. "0.734...".
        param.sessionID = Math.random() + "";
        new QNAuthoritativeFaceComparerImpl().run(qnVideoTrack, param, callback);
    }

    public interface QNAuthoritativeFaceComparerCallback {
        void onResult(QNAuthoritativeFace qnAuthoritativeFace);
    }
}
