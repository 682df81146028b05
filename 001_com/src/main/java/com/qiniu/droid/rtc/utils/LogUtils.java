/*
 * Forwards untagged info and warn messages unchanged; no debug or error forms exist here.
 */
package com.qiniu.droid.rtc.utils;

import com.qiniu.droid.rtc.util.RtcLog;

/**
 * Untagged log calls; they go to util.RtcLog.
 */
public final class LogUtils {
    public static void info(String msg) {
        RtcLog.info(msg);
    }

    public static void warn(String msg) {
        RtcLog.warn(msg);
    }
}
