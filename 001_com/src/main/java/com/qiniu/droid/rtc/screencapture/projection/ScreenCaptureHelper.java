/*
 * Keeps process-wide static state for the MediaProjection consent flow. startPermissionRequest
 * launches the system consent screen with request code 8000. handleActivityResult records whether
 * that result approved capture and keeps its intent, and createCapturer builds a WebRTC
 * ScreenCapturerAndroid from the kept intent, so the three calls must run in that order.
 */
package com.qiniu.droid.rtc.screencapture.projection;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.util.RtcLog;

import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoCapturer;

@TargetApi(21)
public final class ScreenCaptureHelper {
    /**
     * Intent from the last approved result; a later denial clears permissionGranted but leaves
     * this intent in place.
     */
    private static Intent resultData = null;
    private static boolean permissionGranted = false;

    public static void startPermissionRequest(Activity activity) {
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) activity.getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(),
                QNScreenVideoTrack.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE);
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == QNScreenVideoTrack.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE) {
            // Any result carrying 8000 overwrites the flag, so a denial after an earlier approval
            // revokes it.
            permissionGranted = (resultCode == Activity.RESULT_OK);
            // The projection data is only kept when the user approved the request
            if (permissionGranted) {
                resultData = data;
            }
        }
        // Returned for every request code, so an unrelated result reports whatever grant is
        // stored.
        return permissionGranted;
    }

    public static VideoCapturer createCapturer() {
        if (!permissionGranted) {
            RtcLog.error("User didn't approve permission to screen capture.");
            // Callers receive null when the last consent result was not approved.
            return null;
        }
        return new ScreenCapturerAndroid(
                resultData, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                RtcLog.info("Screen capture stopped.");
            }
        });
    }
}
