/*
 * Checks screen sharing through the local-record plug-in. The track is handed back as a
 * QNCustomVideoTrack that is fed NV21 frames of the screen. The test also checks that recording
 * and sharing share one screen capture without ending it for each other. Both tests use one
 * RecordEvents for every callback. tearDown both stops and releases because the plug-in is one
 * instance per process.
 */
package com.qiniu.droid.rtclocalrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNRTC;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.RecordingClientListener;
import com.qiniu.droidavbox.avcapture.ScreenCaptureTrack;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final QNRTCLocalRecordPlugin plugin = QNRTCLocalRecordPlugin.getInstance();
    private final RecordEvents events = new RecordEvents();
    private final QNCustomVideoTrackConfig config = new QNCustomVideoTrackConfig("screen")
            .setVideoEncoderConfig(new QNVideoEncoderConfig(90, 64, 15, 400));
    private QNRTCClient client;
    private FragmentActivity activity;

    @Before
    public void setUp() {
        QNRTC.init(context, new QNRTCSetting(), state -> { });
        client = QNRTC.createClient(new RecordingClientListener());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Both stop and release run, whichever of the two a test left open.
        plugin.stopMediaRecorder(context, client);
        plugin.releaseScreenShareTrack(context);
        QNRTC.deinit();
    }

    @Test
    public void shareHandsBackCustomTrackFedWithScreenAsNV21() {
        plugin.createScreenShareTrack(activity, config, events);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.track instanceof QNCustomVideoTrack);
        // The only recorder event is the track's creation, logged with its track id.
        assertEquals(List.of("track " + events.track.getTrackID()), events.events);

        ((QNCustomVideoTrack) events.track).setVideoFrameListener(events);
        nextFrame();
        // The plain screen colour (R 0xE0, G 0x40, B 0x20) in BT.601 video range: Y 109, V 200, U 90.
        assertEquals(List.of("YUV_NV21 90x64 " + 90 * 64 * 3 / 2 + " Y109 V200 U90"), events.frames);

        plugin.releaseScreenShareTrack(context);
        nextFrame();
        // After release, a further frame interval brings no frame, so the count stays at 1.
        assertEquals(1, events.frames.size());
    }

    @Test
    public void recordingAndSharingKeepTheOneCaptureForEachOther() {
        String dir = tmp.getRoot().getPath();
        plugin.createScreenShareTrack(activity, config, events);
        plugin.startMediaRecorder(client, activity, dir, "room", 90, 64, 15, 400_000, events);
        // The share and the recording are both made before the looper runs, so both end up on the
        // one capture.
        shadowOf(Looper.getMainLooper()).idle();
        ((QNCustomVideoTrack) events.track).setVideoFrameListener(events);

        // Stopping the recording leaves the shared track fed.
        plugin.stopMediaRecorder(context, client);
        nextFrame();
        // One frame reached the share after the recording stopped, so the capture went on.
        assertEquals(1, events.frames.size());

        // Releasing the share during a recording leaves the recording fed.
        plugin.startMediaRecorder(client, activity, dir, "again", 90, 64, 15, 400_000, events);
        plugin.releaseScreenShareTrack(context);
        File file = new File(dir, "again.mp4");
        // The length is taken before the next frame interval, so the check below sees whether the
        // recording is still written to.
        long length = file.length();
        nextFrame();
        assertEquals(1, events.frames.size());
        assertTrue(file.length() > length);
    }

    private static void nextFrame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenCaptureTrack.FRAME_INTERVAL_MS));
    }
}
