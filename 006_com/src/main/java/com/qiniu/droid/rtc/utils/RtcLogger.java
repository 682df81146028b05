/*
 * Static logging wrappers that forward to org.webrtc.Logging at info, debug, warning and error
 * level, prefixing each message with the file, method and line of the code that called them.
 */
package com.qiniu.droid.rtc.utils;

import org.webrtc.Logging;

public class RtcLogger {
    public static void info(String tag, String msg) {
        Logging.i("QRTCDroid", callerPrefix() + " " + msg);
    }

    public static void debug(String tag, String msg) {
        Logging.d("QRTCDroid", callerPrefix() + " " + msg);
    }

    public static void warn(String tag, String msg) {
        Logging.w("QRTCDroid", callerPrefix() + " " + msg);
    }

    public static void error(String tag, String msg) {
        Logging.e("QRTCDroid", callerPrefix() + " " + msg);
    }

    // Describes the calling site as "[file method:line]"
    private static String callerPrefix() {
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        final String prefix;
        // Frame 4 is read as the caller of info, debug, warn or error, which holds only while
        // callerPrefix is called directly from one of those four; an added call level would report
        // the wrong site.
        if (stackTraces.length > 4) {
            prefix = "[" + stackTraces[4].getFileName()
                + " " + stackTraces[4].getMethodName()
                + ":" + stackTraces[4].getLineNumber() + "]";
        } else {
            prefix = "PREFIX";
        }
        return prefix;
    }
}
