/*
 * Writes tagged log lines through WebRTC Logging at four levels, each prefixed with the calling
 * file, method and line.
 */
package com.qiniu.droid.rtc.util;

import org.webrtc.Logging;

public final class RtcLog {
    public static void info(String msg) {
        Logging.i("QRTCDroid", getCallerPrefix() + " " + msg);
    }

    public static void debug(String msg) {
        Logging.d("QRTCDroid", getCallerPrefix() + " " + msg);
    }

    public static void warn(String msg) {
        Logging.w("QRTCDroid", getCallerPrefix() + " " + msg);
    }

    public static void error(String msg) {
        Logging.e("QRTCDroid", getCallerPrefix() + " " + msg);
    }

    private static String getCallerPrefix() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Each level method calls this helper directly, so index 4 sits at the same depth for all
        // four and names their caller; stacks of four or fewer frames get the literal PREFIX.
        String callerPrefix = stackTrace.length > 4
                ? "[" + stackTrace[4].getFileName() + " " + stackTrace[4].getMethodName() + ":" + stackTrace[4].getLineNumber() + "]"
                : "PREFIX";
        return callerPrefix;
    }
}
