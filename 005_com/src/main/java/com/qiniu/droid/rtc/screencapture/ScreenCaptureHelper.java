package com.qiniu.droid.rtc.screencapture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.qiniu.droid.rtc.utils.Logger;

import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoCapturer;

/**
 * Helper class for the creation of ScreenCapture.
 * <p>
 * Usage:
 * First {@link ScreenCaptureHelper#requestPermission(Activity)} in your activity to acquire the permission to
 * start a screen capture.
 * Then called in {@link Activity#onActivityResult(int, int, Intent)} method,
 * {@link ScreenCaptureHelper#onActivityResult(int, int, Intent)} to keep the result
 * intent.
 * Finally {@link ScreenCaptureHelper#createCapturer()} to create a ScreenCapturerAndroid.
 */
@TargetApi(21)
public final class ScreenCaptureHelper {
    /**
     * Tags the permission prompt so onActivityResult can ignore results meant for other requests.
     */
    private static final int PERMISSION_REQUEST_CODE = 8000;

    /**
     * Static, so the grant and its result intent are shared by every caller in the process.
     */
    private static boolean permissionGranted = false;
    private static Intent projectionIntent = null;

    /**
     * Prepare to create a ScreenCapture. This is necessary because
     * creating a ScreenCapture requires the user's permission.
     * This method will start an intent to prompt the user to
     * authorize the creation of ScreenCapture.
     * The activity should override
     * {@link Activity#onActivityResult(int, int, Intent)} and call
     * {@link ScreenCaptureHelper#onActivityResult(int, int, Intent)} to check if user
     * granted the permission and keep the result intent to create a ScreenCapturerAndroid.
     */
    public static void requestPermission(Activity activity) {
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) activity.getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), PERMISSION_REQUEST_CODE);
    }

    /**
     * Handle the permission result intent, and check if user has granted the permission to
     * create a ScreenCapture.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unrelated results change nothing and just report the last known grant.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return permissionGranted;
        }
        // A denial clears the grant but keeps any earlier intent; createCapturer checks only the
        // flag.
        permissionGranted = resultCode == Activity.RESULT_OK;
        if (permissionGranted) {
            projectionIntent = data;
        }
        return permissionGranted;
    }

    /**
     * Create a ScreenCaptureAndroid, pass this as a VideoCapturer when creating a VideoTrack.
     */
    public static VideoCapturer createCapturer() {
        // Returns null rather than throwing, so callers must check the result before building a
        // track.
        if (!permissionGranted) {
            Logger.e("ScreenCapture", "User didn't approve permission to screen capture.");
            return null;
        }
        return new ScreenCapturerAndroid(
                projectionIntent, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Logger.i("ScreenCapture", "Screen capture stopped.");
            }
        });
    }
}
