/*
 * Client mode as an enum, each constant carrying an int: RTC is 0, LIVE is 1.
 */
package com.qiniu.droid.rtc;

/**
 * RTCClient 模式
 */
public enum QNClientMode {
    /**
     * RTC 模式
     */
    RTC(0),

    /**
     * 直播模式
     */
    LIVE(1);

    private final int mValue;

    QNClientMode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
