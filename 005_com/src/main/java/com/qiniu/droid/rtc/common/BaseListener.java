package com.qiniu.droid.rtc.common;

/**
 * The common parent of the signal layer's listeners (SignalClientListener); it adds no callback.
 */
public interface BaseListener {
}
