/*
 * Holds a client mode and role with one rule: in RTC mode the role is always BROADCASTER. The
 * constructors force it, setMode resets the role to match the new mode, and setRole is refused
 * with an error log.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.utils.RtcLogger;

/**
 * 房间内相关配置
 */

@SuppressWarnings("unused")
public class QNRTCClientConfig {
    private static final String TAG = "QNRTCClientConfig";
    private QNClientMode mMode;
    private QNClientRole mRole;

    public QNRTCClientConfig() {
        this(QNClientMode.RTC, QNClientRole.BROADCASTER);
    }

    public QNRTCClientConfig(QNClientMode mode, QNClientRole role) {
        mMode = mode;
        mRole = role;
        if (QNClientMode.RTC == mMode) {
            mRole = QNClientRole.BROADCASTER;
        }
    }

    public QNClientMode getMode() {
        return mMode;
    }

    public void setMode(QNClientMode mode) {
        this.mMode = mode;
        if (QNClientMode.RTC == mMode) {
            mRole = QNClientRole.BROADCASTER;
        } else {
            mRole = QNClientRole.AUDIENCE;
        }
    }

    public QNClientRole getRole() {
        return mRole;
    }

    public void setRole(QNClientRole role) {
        if (QNClientMode.RTC == mMode) {
            RtcLogger.error(TAG, "setRole called with error client mode: " + mMode.name());
            return;
        }
        mRole = role;
    }
}
