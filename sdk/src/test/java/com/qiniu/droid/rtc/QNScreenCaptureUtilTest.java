/*
 * Checks that screen-capture consent obtained through QNScreenCaptureUtil is the consent a later
 * screen video track captures with. Each test starts QNRTC on the Robolectric application and
 * deinitialises it afterwards. The stored consent is not reset between tests here, so the refusal
 * test first grants consent and then revokes it rather than counting on an empty start.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QNScreenCaptureUtilTest {
    /**
     * The request the util starts and the result handed back to onActivityResult must both carry
     * this code.
     */
    private static final int CODE = QNScreenCaptureUtil.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE;

    @Before
    public void setUp() {
        QNRTC.init(RuntimeEnvironment.getApplication(), new QNRTCSetting(), device -> { });
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void grantThroughTheUtilLetsAScreenTrackCapture() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(QNScreenCaptureUtil.requestScreenCapture(activity));

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(CODE, request.requestCode);

        Intent consent = new Intent("consent");
        // A granted result with the matching code is stored and reported as true, and the track
        // created next picks it up.
        assertTrue(QNScreenCaptureUtil.onActivityResult(CODE, Activity.RESULT_OK, consent));
        QNScreenVideoTrack track = QNRTC.createScreenVideoTrack(new QNScreenVideoTrackConfig("screen"));
        // assertSame, not equals: the capturer holds the very Intent that was passed to
        // onActivityResult, read reflectively.
        assertSame(consent, Devices.field(ScreenVideoTrackTest.screenCapturer(track),
                "mediaProjectionPermissionResultData"));
    }

    @Test
    public void refusalThroughTheUtilLeavesAScreenTrackWithoutCapturer() {
        QNScreenCaptureUtil.onActivityResult(CODE, Activity.RESULT_OK, new Intent("consent"));

        // A canceled result with the matching code drops the consent stored just before, so the
        // call returns false and createScreenVideoTrack builds no capturer.
        assertFalse(QNScreenCaptureUtil.onActivityResult(CODE, Activity.RESULT_CANCELED, null));
        assertNull(ScreenVideoTrackTest.screenCapturer(QNRTC.createScreenVideoTrack()));
    }
}
