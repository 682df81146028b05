package com.qiniu.droid.rtc.ai;

import android.content.Context;

/**
 * The AI plug-in's settings, set through QNRtcAISdkManager.init.
 */
public class QNRtcAiConfig {
    /**
     * Sent as the Authorization header of every AI call.
     */
    public static String token;

    /**
     * The application context (the cache dir for action-liveness recordings).
     */
    public static Context context;
}
