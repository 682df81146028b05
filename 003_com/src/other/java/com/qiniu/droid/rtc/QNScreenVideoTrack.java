package com.qiniu.droid.rtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.qiniu.droid.rtc.capture.screen.ScreenCaptureHelper;
import com.qiniu.droid.rtc.utils.RtcLogger;

/**
 * QNScreenVideoTrack 为屏幕采集得到的视频 Track
 */

@SuppressWarnings("unused")
public interface QNScreenVideoTrack extends QNLocalVideoTrack {
    String TAG = "QNScreenVideoTrack";
    /**
     * Interface fields are implicitly public static final. This is shared by every implementation.
     */
    int SCREEN_CAPTURE_PERMISSION_REQUEST_CODE = 8000;

    /**
     * 检查并请求屏幕录制权限
     *
     * @param activity 调用 {@code QNScreenVideoTrack.requestPermission} 的 activity
     * @return 该设备是否支持屏幕录制
     * @details 用于屏幕录制的 API 在 Android 平台需要 API Level 21 （Android 5.0）及以上才能使用
     */
    static boolean requestPermission(Activity activity) {
        // Below API 21 nothing is requested and false is returned.
        if (isScreenCaptureSupported()) {
            ScreenCaptureHelper.requestPermission(activity);
            return true;
        } else {
            RtcLogger.error(TAG, "OS API < 21, unable to use screen capture");
            return false;
        }
    }

    /**
     * 设备是否支持屏幕录制
     *
     * @return 该设备是否支持屏幕录制
     * @details 用于屏幕录制的 API 在 Android 平台需要 API Level 21 （Android 5.0）及以上才能使用
     */
    static boolean isScreenCaptureSupported() {
        // LOLLIPOP is API level 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 检查屏幕录制请求的参数
     *
     * @param requestCode onActivityResult 返回的 requestCode
     * @param resultCode  onActivityResult 返回的 resultCode
     * @param data        onActivityResult 返回的 Intent
     */
    static boolean checkActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass the three onActivityResult arguments through unchanged.
        return ScreenCaptureHelper.checkActivityResult(requestCode, resultCode, data);
    }
}
