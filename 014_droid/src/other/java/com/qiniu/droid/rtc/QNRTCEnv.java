package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.env.RTCInitializer;

import org.webrtc.Logging;

/**
 * RTC SDK 环境接口，在使用 RTC SDK 的功能前，需要在前初始化环境
 */
public class QNRTCEnv {
  private static final String TAG = "QNRTCEnv";

  private static boolean mIsInitialized = false;
  private static QNLogLevel mLogLevel = QNLogLevel.INFO;

  /**
   * 初始化环境 init
   *
   * @param context app context
   */
  public static void init(Context context) {
    mIsInitialized = true;
    // enable webrtc log.
    Logging.enableLogToDebugOutput(Logging.Severity.values()[mLogLevel.ordinal()]);
    Logging.i(TAG, "QNRTCEnv init, version: WebRTC-b3b6cd;QNDroidRTC-0.1.0");

    RTCInitializer.getInstance().init(context);
  }

  /**
   * RTC 环境是否已初始化
   */

  public static boolean isInitialized() {
    return mIsInitialized;
  }

  /**
   * 设置 RTC 内部的日志等级。如果未配置，默认为 INFO
   */

  public static void setLogLevel(QNLogLevel level) {
    // Keeping the level lets init apply a level that was set before it.
    mLogLevel = level;
    Logging.enableLogToDebugOutput(Logging.Severity.values()[level.ordinal()]);
  }
}
