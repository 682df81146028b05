/*
 * Levels run from most to least verbose, with NONE last.
 */
package com.qiniu.droid.rtc;

/**
 * The ordinal is passed on as org.webrtc.Logging.Severity, so the order must stay the same.
 */
public enum QNLogLevel {
    VERBOSE,
    INFO,
    WARNING,
    ERROR,
    NONE
}
