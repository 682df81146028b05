package com.qiniu.droid.rtc.common;

/**
 * The error a signal reply carries to a ResponseCallback; no built class reads it.
 */
public class RTCError {
}
