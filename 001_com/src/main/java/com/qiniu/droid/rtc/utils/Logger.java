/*
 * Stateless forwarding of a tag and message to the matching org.webrtc.Logging level, under both
 * long and one-letter names.
 */
package com.qiniu.droid.rtc.utils;

import org.webrtc.Logging;

/**
 * Tagged log calls; they go to the same log as util.RtcLog (org.webrtc.Logging).
 */
public class Logger {
    public static void verbose(String tag, String msg) {
        Logging.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Logging.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Logging.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Logging.w(tag, msg);
    }

    /**
     * Same call as warn.
     */
    public static void warning(String tag, String msg) {
        Logging.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Logging.e(tag, msg);
    }

    /**
     * The one-letter forms repeat verbose, debug, info, warn and error, so either naming reaches
     * the same Logging method.
     */
    public static void v(String tag, String msg) {
        Logging.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Logging.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Logging.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Logging.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Logging.e(tag, msg);
    }
}
