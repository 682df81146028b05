package com.qiniu.droid.rtc;

/**
 * Track 的 Profile 档位
 *
 * @details 一共有三档，分别是 LOW（低），MEDIUM（中），HIGH（高）
 */

@SuppressWarnings("unused")
public enum QNTrackProfile {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

    /**
     * getValue gives the lowercase form, e.g. "low", unlike name(), which gives "LOW".
     */
    private final String mValue;

    QNTrackProfile(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
