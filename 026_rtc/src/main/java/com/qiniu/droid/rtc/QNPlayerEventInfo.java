package com.qiniu.droid.rtc;

/**
 * What the native player tells along with a QNPlayerEvent.
 */
public class QNPlayerEventInfo {
}
