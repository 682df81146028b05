/*
 * Returns the RTC server base URL: the test endpoint when AndroidUtils.isTestEnv reports a test
 * environment, logging a warning, otherwise the production endpoint.
 */
package com.qiniu.droid.rtc.processing;

import android.content.Context;

import com.qiniu.droid.rtc.util.AndroidUtils;

import org.webrtc.Logging;

public class ServerConfig {
    public static String getServerUrl(Context context) {
        boolean is_test = AndroidUtils.isTestEnv(context);
        String ret = is_test ? "http://203.0.113.28:3002" : "https://rtc.api.example";
        if (is_test) {
            Logging.w("evn", "using testing env.");
        }
        return ret;
    }
}
