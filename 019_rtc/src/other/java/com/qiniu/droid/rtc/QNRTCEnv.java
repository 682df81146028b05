/*
 * Holds process-wide SDK settings in static fields: an initialized flag, the log level, log file
 * options handed to QNFileLogHelper, and the DnsManager. init sets up file logging and device
 * info, then builds a default DnsManager on a background thread. That thread and setDnsManager
 * share mDnsManagerLock and mUsedDefaultHappyDns, so a custom manager wins over the default
 * whichever finishes first.
 */
package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.droid.rtc.util.AudioChecks;
import com.qiniu.droid.rtc.util.DeviceInfoHelper;
import com.qiniu.droid.rtc.util.RtcLogger;

public class QNRTCEnv {
    private static final String TAG = "QNRTCEnv";
    private static boolean mIsInitialized = false;
    private static QNLogLevel mLogLevel = QNLogLevel.INFO;
    private static DnsManager mDnsManager;
    /**
     * True until a non-null manager is passed to setDnsManager; the background thread in init only
     * stores its default while this is still true.
     */
    private static volatile boolean mUsedDefaultHappyDns = true;
    private static final Object mDnsManagerLock = new Object();

    /**
     * 在使用 SDK 之前，需先对环境进行初始化
     *
     * @param context App 的 context
     */
    public static void init(Context context) {
        mIsInitialized = true;

        RtcLogger.info(TAG, "QNRTCEnv init, version: WebRTC-afc50a;QNDroidRTC-3.1.0");

        QNFileLogHelper.getInstance().init(context);

        DeviceInfoHelper.getInstance().init(context);

        // 后台创建默认 DnsManager，若已设置自定义 DnsManager 则不覆盖
        new Thread(() -> {
            DnsManager dnsManager = AudioChecks.createDnsManager(context);
            synchronized (mDnsManagerLock) {
                // Checked under the lock, so a custom manager set while createDnsManager was still
                // running is not overwritten by the late default.
                if (mUsedDefaultHappyDns) {
                    mDnsManager = dnsManager;
                }
            }
        }).start();
    }

    public static boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * 设置日志的输出级别，默认为 INFO
     *
     * @param level 日志输出的级别
     */
    public static void setLogLevel(QNLogLevel level) {
        mLogLevel = level;
    }

    public static QNLogLevel getLogLevel() {
        return mLogLevel;
    }

    public static void setLogFileEnabled(boolean isEnabled) {
        QNFileLogHelper.getInstance().setLogFileEnabled(isEnabled, null);
    }

    public static void setLogFileEnabled(boolean isEnabled, String pathPrefix) {
        QNFileLogHelper.getInstance().setLogFileEnabled(isEnabled, pathPrefix);
    }

    public static void setLogFileMaxCount(int maxCount) {
        // Zero or negative counts are logged and ignored, leaving the previous maximum in place.
        if (maxCount <= 0) {
            RtcLogger.error(TAG, "Log file count can not less than or equal to 0");
        } else {
            QNFileLogHelper.getInstance().setLogFileMaxCount(maxCount);
        }
    }

    public static void setDnsManager(DnsManager dnsManager) {
        // A null argument leaves both the current manager and the default flag unchanged.
        if (dnsManager == null) {
            RtcLogger.warn(TAG, "DnsManager is null, use default dns manager instead!");
            return;
        }

        synchronized (mDnsManagerLock) {
            mUsedDefaultHappyDns = false;
            mDnsManager = dnsManager;
        }
    }

    public static DnsManager getDnsManager() {
        // Null until the background thread from init has stored its default or setDnsManager has
        // been called with a non-null manager.
        return mDnsManager;
    }

    public static boolean isUseDefaultHappyDns() {
        return mUsedDefaultHappyDns;
    }

}
