/*
 * Holds static settings for the RTC SDK. init marks the environment as initialized and passes the
 * context to the environment, log file and component singletons. The log level is kept here, and
 * log file settings are forwarded to LogFileManager. Nothing in the class clears the initialized
 * flag once it is set.
 */
package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.core.EnvInitializer;
import com.qiniu.droid.rtc.utils.ComponentManager;
import com.qiniu.droid.rtc.utils.LogFileManager;

import org.webrtc.Logging;

/**
 * RTC 环境配置。
 */
public class QNRTCEnv {
    private static final String TAG = "QNRTCEnv";
    private static QNLogLevel mLogLevel = QNLogLevel.INFO;
    private static boolean mIsInitialized = false;

    /**
     * RTC 环境配置初始化。
     *
     * @param context 应用上下文。
     */
    public static void init(Context context) {
        // The flag is set before the initializers run, so isInitialized reports true even if one
        // of them throws.
        mIsInitialized = true;
        Logging.i(TAG, "QNRTCEnv init, version: WebRTC-f31eb9;QNDroidRTC-2.3.1");
        EnvInitializer.getInstance().initialize(context);
        LogFileManager.getInstance().initialize(context);
        ComponentManager.getInstance().initialize(context);
    }

    /**
     * RTC 环境配置是否初始化。
     *
     * @return 初始化状态。true：已初始化，false: 未初始化
     */
    public static boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * 设置 RTC 日志输出的级别。详见 {@link QNLogLevel}。
     *
     * @param level 需要设置的等级。
     */
    public static void setLogLevel(QNLogLevel level) {
        mLogLevel = level;
    }

    /**
     * 获取 RTC 日志输出的级别。
     *
     * @return 日志输出级别。
     */
    public static QNLogLevel getLogLevel() {
        return mLogLevel;
    }

    /**
     * 日志文件的写入开关。
     *
     * @param isEnabled 是否将日志写入日志文件。
     */
    public static void setLogFileEnabled(boolean isEnabled) {
        LogFileManager.getInstance().setEnabled(isEnabled);
    }

    /**
     * 最多保留的日志文件数目。
     *
     * @param maxCount 需要设置日志文件的数量。
     */
    public static void setLogFileMaxCount(int maxCount) {
        // A zero or negative count is logged and ignored, so the previous maximum stays in place.
        if (maxCount <= 0) {
            Logging.e(TAG, "Log file count can not less than or equal to 0");
            return;
        }
        LogFileManager.getInstance().setMaxCount(maxCount);
    }


}
