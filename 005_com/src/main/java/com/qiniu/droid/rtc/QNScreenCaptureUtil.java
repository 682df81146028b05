/*
 * Checks the OS level before starting a screen-capture permission request through
 * ScreenCaptureHelper. Only on API 21 (LOLLIPOP) or later is the request started. The host
 * activity must forward its onActivityResult arguments to onActivityResult here so the helper can
 * process the reply.
 */
package com.qiniu.droid.rtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.qiniu.droid.rtc.screencapture.projection.ScreenCaptureHelper;
import com.qiniu.droid.rtc.utils.Logger;

public class QNScreenCaptureUtil {

    private static final String TAG = "QNScreenCaptureUtil";

    // CHECKSTYLE:OFF
    public static final int SCREEN_CAPTURE_PERMISSION_REQUEST_CODE = 8000;
    // CHECKSTYLE:ON

    public static boolean requestScreenCapture(Activity activity) {
        // Below API 21 this returns false and starts nothing, so callers should check the return
        // value before waiting for a result.
        if (!isScreenCaptureSupported()) {
            Logger.error(TAG, "OS API < 21, unable to use screen capture");
            return false;
        }
        ScreenCaptureHelper.startPermissionRequest(activity);
        return true;
    }

    public static boolean isScreenCaptureSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return ScreenCaptureHelper.handleActivityResult(requestCode, resultCode, data);
    }

}
