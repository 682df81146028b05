/*
 * Tests screen-capture consent handled by QNScreenVideoTrack. requestPermission starts the system
 * consent activity, and checkActivityResult stores or clears the result. A screen track created
 * afterwards gets a capturer built from the stored Intent, or no capturer at all. The stored
 * consent lasts for the whole process, so setUp clears it before QNRTC is initialised.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.webrtc.ScreenCapturerAndroid;

@RunWith(RobolectricTestRunner.class)
public class ScreenVideoTrackTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The consent result is kept for the whole process: start each test without one.
        QNScreenVideoTrack.checkActivityResult(QNScreenVideoTrack.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE,
                Activity.RESULT_CANCELED, null);
        QNRTC.init(context, new QNRTCSetting(), device -> { });
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void consentGrantedThroughTheActivityResultCapturesTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(QNScreenVideoTrack.requestPermission(activity));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request uses the class's own code, which the result must carry back to be taken.
        assertEquals(QNScreenVideoTrack.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE, request.requestCode);

        Intent consent = new Intent("consent");
        assertTrue(QNScreenVideoTrack.checkActivityResult(request.requestCode, Activity.RESULT_OK, consent));
        QNScreenVideoTrack track = QNRTC.createScreenVideoTrack(new QNScreenVideoTrackConfig("screen"));
        assertTrue(track.isVideo());
        // The screen is captured through the projection the user consented to.
        assertSame(consent, Devices.field(screenCapturer(track), "mediaProjectionPermissionResultData"));
    }

    @Test
    public void withoutConsentTheTrackCapturesNothing() {
        // A canceled result clears consent even when it carries an Intent, so the call returns
        // false.
        assertFalse(QNScreenVideoTrack.checkActivityResult(QNScreenVideoTrack.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE,
                Activity.RESULT_CANCELED, new Intent("consent")));
        assertNull(screenCapturer(QNRTC.createScreenVideoTrack()));
    }

    @Test
    public void aResultOfAnotherRequestLeavesTheConsentAsItWas() {
        int code = QNScreenVideoTrack.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE;
        assertTrue(QNScreenVideoTrack.checkActivityResult(code, Activity.RESULT_OK, new Intent("consent")));
        // The return value says whether consent is held, not whether this result was taken: a
        // result for another code returns true here because the earlier grant still stands.
        assertTrue(QNScreenVideoTrack.checkActivityResult(code + 1, Activity.RESULT_CANCELED, null));
        assertFalse(QNScreenVideoTrack.checkActivityResult(code, Activity.RESULT_CANCELED, null));
        // After the clear, an OK result for another code neither grants consent nor counts, so the
        // call returns false.
        assertFalse(QNScreenVideoTrack.checkActivityResult(code + 1, Activity.RESULT_OK, new Intent("other")));
    }

    /**
     * Reads the track's private capturer reflectively through mScreenTrack; it is null when the
     * track was made without consent.
     */
    static ScreenCapturerAndroid screenCapturer(QNScreenVideoTrack track) {
        return (ScreenCapturerAndroid) Devices.field(Devices.field(track, "mScreenTrack"), "capturer");
    }
}
