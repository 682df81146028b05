/*
 * Track kinds, as stats reports carry them in RtcStatsReport.trackKind.
 */
package com.qiniu.droid.rtc;

/**
 * Track 的媒体类型
 */
public enum QNTrackKind {
    AUDIO,
    VIDEO,
}
