package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.droid.rtc.support.RTCConfigHelper;
import com.qiniu.droid.rtc.util.SystemUtils;
import com.qiniu.droid.rtc.utils.Logger;

/**
 * QNRTCEnv 负责 RTC SDK 的全局设置
 */
public class QNRTCEnv {
    private static final String TAG = "QNRTCEnv";

    /**
     * These are process-wide static settings. mIsInitialized is set before the helpers run, so it
     * reads true even if one of them throws.
     */
    private static boolean mIsInitialized = false;
    private static QNLogLevel mLogLevel = QNLogLevel.INFO;
    private static DnsManager mDnsManager;
    /**
     * This is volatile so isUseDefaultHappyDns can read it without the lock. Writes happen only
     * under mDnsManagerLock, together with mDnsManager.
     */
    private static volatile boolean mUsedDefaultHappyDns = true;
    private final static Object mDnsManagerLock = new Object();

    /**
     * 初始化 QNRTCEnv
     *
     * @param context Application context
     */
    public static void init(Context context) {
        mIsInitialized = true;
        Logger.info(TAG, "QNRTCEnv init, version: WebRTC-afc50a;QNDroidRTC-4.0.1-beta.7");
        QNFileLogHelper.getInstance().init(context);
        RTCConfigHelper.getInstance().init(context);
        // Build the default DNS manager off the caller's thread, unless one was set meanwhile
        new Thread(() -> {
            DnsManager manager = SystemUtils.createDnsManager();
            // The flag check and the assignment share the lock with setDnsManager. A manager set
            // by the caller is therefore never overwritten by this default, whichever finishes
            // first.
            synchronized (mDnsManagerLock) {
                if (mUsedDefaultHappyDns) {
                    mDnsManager = manager;
                }
            }
        }).start();
    }

    public static boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * 设置输出日志级别
     *
     * @param level 日志输出级别
     */
    public static void setLogLevel(QNLogLevel level) {
        mLogLevel = level;
    }

    /**
     * 获取输出日志级别
     *
     * @return 当前日志输出级别
     */
    public static QNLogLevel getLogLevel() {
        return mLogLevel;
    }

    /**
     * 设置是否将 sdk 的输出日志以文件的形式保存
     *
     * @param isEnabled 是否开启
     */
    public static void setLogFileEnabled(boolean isEnabled) {
        QNFileLogHelper.getInstance().setLogFileEnabled(isEnabled, null);
    }

    /**
     * 设置是否将 sdk 的输出日志以文件的形式保存
     *
     * @param isEnabled  是否开启
     * @param pathPrefix 保存 log 的路径前缀，可传 null
     */
    public static void setLogFileEnabled(boolean isEnabled, String pathPrefix) {
        QNFileLogHelper.getInstance().setLogFileEnabled(isEnabled, pathPrefix);
    }

    /**
     * 设置保存 log 文件的最大数量
     *
     * @param maxCount log 文件的最大数量,必须大于 0
     */
    public static void setLogFileMaxCount(int maxCount) {
        // Zero or a negative count is logged and ignored, and the previous maximum stays in
        // effect.
        if (maxCount <= 0) {
            Logger.error(TAG, "Log file count can not less than or equal to 0");
            return;
        }
        QNFileLogHelper.getInstance().setLogFileMaxCount(maxCount);
    }

    /**
     * 配置 DNS 解析
     */
    public static void setDnsManager(DnsManager dnsManager) {
        // A null value changes nothing. Whatever manager is current stays in place, including none
        // if init's thread has not finished.
        if (dnsManager == null) {
            Logger.warn(TAG, "DnsManager is null, use default dns manager instead!");
            return;
        }
        synchronized (mDnsManagerLock) {
            mUsedDefaultHappyDns = false;
            mDnsManager = dnsManager;
        }
    }

    /**
     * 获取 DNS 解析实例
     *
     * @return DNS 解析实例
     */
    public static DnsManager getDnsManager() {
        // Returns null until init's background thread stores the default or setDnsManager is
        // called.
        return mDnsManager;
    }

    public static boolean isUseDefaultHappyDns() {
        return mUsedDefaultHappyDns;
    }
}
