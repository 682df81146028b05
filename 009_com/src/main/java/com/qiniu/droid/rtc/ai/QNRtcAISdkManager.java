package com.qiniu.droid.rtc.ai;

import android.content.Context;

/**
 * Set-up of the AI plug-in: call init before any detector.
 */
public class QNRtcAISdkManager {
    /**
     * Logs every AI call, and keeps the action-liveness recordings (in the media store).
     */
    public static boolean isDebug = false;

    public static void init(Context context, String token) {
        QNRtcAiConfig.context = context.getApplicationContext();
        QNRtcAiConfig.token = token;
    }
}
