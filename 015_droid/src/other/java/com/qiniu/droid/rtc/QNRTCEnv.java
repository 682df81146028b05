/*
 * Process-wide static setup for the RTC runtime. init stores a flag and initialises the report,
 * log-file and config singletons from the given Context. The log-file setters forward to the
 * log-file manager, and the log level is only held here for other code to read.
 */
package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.report.ReportManager;
import com.qiniu.droid.rtc.util.LogFileManager;
import com.qiniu.droid.rtc.util.RtcConfigHelper;

import org.webrtc.Logging;

public class QNRTCEnv {
    private static final String TAG = "QNRTCEnv";

    /**
     * False until init runs; nothing in this class resets it.
     */
    private static boolean mIsInitialized = false;

    private static QNLogLevel mLogLevel = QNLogLevel.INFO;

    /**
     * 初始化 RTC 运行环境
     *
     * @param context 全局上下文
     */
    public static void init(Context context) {
        // Set before the three managers are initialised.
        mIsInitialized = true;
        Logging.i(TAG, "QNRTCEnv init, version: WebRTC-f31eb9;QNDroidRTC-2.5.0");
        ReportManager.getInstance().init(context);
        LogFileManager.getInstance().init(context);
        RtcConfigHelper.getInstance().init(context);
    }

    /**
     * 是否完成了初始化
     *
     * @return true 如果初始化完成，false 反之
     */
    public static boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * 设置日志级别
     *
     * @param logLevel 日志级别
     */
    public static void setLogLevel(QNLogLevel logLevel) {
        mLogLevel = logLevel;
    }

    /**
     * 获取日志级别
     */
    public static QNLogLevel getLogLevel() {
        return mLogLevel;
    }

    /**
     * 是否启用写入日志文件
     *
     * @param fileEnabled true 启用写入文件，false 关闭写入文件
     */
    public static void setLogFileEnabled(boolean fileEnabled) {
        LogFileManager.getInstance().setLogFileEnabled(fileEnabled);
    }

    /**
     * 配置最大写入日志文件个数
     *
     * @param count 文件个数
     */
    public static void setLogFileMaxCount(int count) {
        // Zero and negative counts are refused with an error log, and the current maximum is left
        // unchanged; for example, 0 is rejected and 1 is forwarded.
        if (count <= 0) {
            Logging.e(TAG, "Log file count can not less than or equal to 0");
            return;
        }
        LogFileManager.getInstance().setMaxFileCount(count);
    }

}
