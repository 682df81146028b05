/*
 * Holds process-wide SDK setup. init marks the SDK as initialized, starts file logging and the
 * Initializer, and builds a default DnsManager on a background thread. The log settings are passed
 * to the shared QNFileLogHelper. mDnsManagerLock makes the background build and setDnsManager
 * agree, so a manager supplied by the app is never replaced by the default one.
 */
package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.droid.rtc.RTCUtils.Logger;
import com.qiniu.droid.rtc.RTCUtils.Initializer;
import com.qiniu.droid.rtc.RTCUtils.DeviceInfo;

/**
 * RTC 环境类
 * <p>
 * 用于初始化，以及日志、DNS 等环境设置
 */
public class QNRTCEnv {

    private static final String TAG = "QNRTCEnv";
    private static boolean mIsInitialized = false;
    private static QNLogLevel mLogLevel = QNLogLevel.INFO;
    private static DnsManager mDnsManager;
    /**
     * This flips to false once setDnsManager accepts a manager. It is volatile because
     * isUseDefaultHappyDns reads it without the lock.
     */
    private static volatile boolean mUsedDefaultHappyDns = true;
    private static final Object mDnsManagerLock = new Object();

    public static void init(Context context) {
        mIsInitialized = true;
        Logger.info(TAG, "QNRTCEnv init, version: WebRTC-afc50a;QNDroidRTC-4.0.1-beta.9");
        QNFileLogHelper.getInstance().init(context);
        Initializer.getInstance().init(context);
        // Suppose setDnsManager runs while createDnsManager is still working. The flag is then
        // false, so the default result is thrown away and the app's manager stays.
        new Thread(() -> {
            DnsManager dnsManager = DeviceInfo.createDnsManager();
            synchronized (mDnsManagerLock) {
                if (mUsedDefaultHappyDns) {
                    mDnsManager = dnsManager;
                }
            }
        }).start();
    }

    public static boolean isInitialized() {
        return mIsInitialized;
    }

    public static void setLogLevel(QNLogLevel logLevel) {
        mLogLevel = logLevel;
    }

    public static QNLogLevel getLogLevel() {
        return mLogLevel;
    }

    public static void setLogFileEnabled(boolean isFileEnabled) {
        QNFileLogHelper.getInstance().setLogFileEnabled(isFileEnabled, null);
    }

    public static void setLogFileEnabled(boolean isFileEnabled, String pathPrefix) {
        QNFileLogHelper.getInstance().setLogFileEnabled(isFileEnabled, pathPrefix);
    }

    public static void setLogFileMaxCount(int logFileCount) {
        // Zero and negative counts are rejected with an error log, and the previous limit stays in
        // place.
        if (logFileCount <= 0) {
            Logger.error(TAG, "Log file count can not less than or equal to 0");
        } else {
            QNFileLogHelper.getInstance().setLogFileMaxCount(logFileCount);
        }
    }

    /**
     * A null argument changes nothing, so the current manager and the default flag stay as they
     * are.
     */
    public static void setDnsManager(DnsManager dnsManager) {
        if (dnsManager == null) {
            Logger.debug(TAG, "DnsManager is null, use default dns manager instead!");
            return;
        }
        synchronized (mDnsManagerLock) {
            mUsedDefaultHappyDns = false;
            mDnsManager = dnsManager;
        }
    }

    /**
     * This returns null until either the background build or setDnsManager has stored a manager.
     */
    public static DnsManager getDnsManager() {
        return mDnsManager;
    }

    public static boolean isUseDefaultHappyDns() {
        return mUsedDefaultHappyDns;
    }
}
