package com.qiniu.droid.rtc.core;

/**
 * The result of a failed relay request (MediaRelayListener.onRelayFailed); no built class reads it.
 */
public class ResultInfo {
}
