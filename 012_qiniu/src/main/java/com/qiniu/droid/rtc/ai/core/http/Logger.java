package com.qiniu.droid.rtc.ai.core.http;

import android.util.Log;

import com.qiniu.droid.rtc.ai.QNRtcAISdkManager;

/**
 * The AI plug-in's HTTP log: written only when QNRtcAISdkManager.isDebug is set, since the
 * bodies carry whole images.
 */
public class Logger {
    private static final String TAG = "QNRtcAI";
    private static final Logger INSTANCE = new Logger();

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void d(String msg) {
        if (QNRtcAISdkManager.isDebug) {
            Log.d(TAG, msg);
        }
    }
}
