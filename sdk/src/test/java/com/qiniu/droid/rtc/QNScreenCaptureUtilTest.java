package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qiniu.droid.rtc.screencapture.ScreenCaptureHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QNScreenCaptureUtilTest {
    private static final int CODE = QNScreenCaptureUtil.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE;

    @Test
    public void requestAsksForProjectionAndGrantAllowsCapturer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(QNScreenCaptureUtil.requestScreenCapture(activity));

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(CODE, request.requestCode);

        assertTrue(QNScreenCaptureUtil.onActivityResult(CODE, Activity.RESULT_OK, new Intent()));
        assertNotNull(ScreenCaptureHelper.createCapturer());
    }

    @Test
    public void denialClearsGrantAndOtherResultsKeepIt() {
        QNScreenCaptureUtil.onActivityResult(CODE, Activity.RESULT_OK, new Intent());
        // A result for another request leaves the grant as it was.
        assertTrue(QNScreenCaptureUtil.onActivityResult(CODE + 1, Activity.RESULT_CANCELED, null));

        assertFalse(QNScreenCaptureUtil.onActivityResult(CODE, Activity.RESULT_CANCELED, null));
        assertNull(ScreenCaptureHelper.createCapturer());
        assertFalse(QNScreenCaptureUtil.onActivityResult(CODE + 1, Activity.RESULT_OK, new Intent()));
    }
}
