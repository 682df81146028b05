/*
 * Exposes the screen-capture permission flow as static calls, and each one first reports an
 * APIFired platform event to native code. The app calls requestPermission, which checks the OS
 * level and launches the system consent screen through ScreenCaptureHelper. It then forwards its
 * onActivityResult arguments to checkActivityResult, so the helper keeps the grant for later
 * capturer creation.
 */
package com.qiniu.droid.rtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.qiniu.droid.rtc.screencapture.projection.ScreenCaptureHelper;
import com.qiniu.droid.rtc.util.RtcLog;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;

public interface QNScreenVideoTrack extends QNLocalVideoTrack {
    String TAG = "QNScreenVideoTrack";
    /**
     * Request code used both to launch the consent screen and to recognize its result; any other
     * request that uses 8000 would be read as a screen-capture answer.
     */
    int SCREEN_CAPTURE_PERMISSION_REQUEST_CODE = 8000;

    static boolean requestPermission(Activity activity) {
        {
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.RequestPermission));
        }
        // This call records its own IsScreenCaptureSupported event, so one requestPermission call
        // logs two events.
        if (isScreenCaptureSupported()) {
            ScreenCaptureHelper.startPermissionRequest(activity);
            return true;
        } else {
            RtcLog.error("OS API < 21, unable to use screen capture");
            return false;
        }
    }

    static boolean isScreenCaptureSupported() {
        {
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.IsScreenCaptureSupported));
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    static boolean checkActivityResult(int requestCode, int resultCode, Intent data) {
        {
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.CheckActivityResult));
        }
        return ScreenCaptureHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
