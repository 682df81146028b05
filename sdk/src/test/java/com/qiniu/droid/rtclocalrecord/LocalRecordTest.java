/*
 * Checks the local-record plug-in recording the screen and the room's mixed audio to
 * "<dir>/<name>.mp4". It covers start, a stop that ends the file just once, capture interrupted
 * from outside, a second start while recording, and a null client. The plug-in is one instance per
 * process, so each test starts a client and an activity and tearDown stops and releases
 * everything. Callbacks are read through RecordEvents only after the main looper has run what
 * start posted. Screen frames arrive only when the looper's clock is moved on by a frame interval.
 */
package com.qiniu.droid.rtclocalrecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.qiniu.droid.rtc.Devices;
import com.qiniu.droid.rtc.QNRTC;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.RecordingClientListener;
import com.qiniu.droidavbox.avcapture.ScreenCaptureTrack;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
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
public class LocalRecordTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final QNRTCLocalRecordPlugin plugin = QNRTCLocalRecordPlugin.getInstance();
    private final RecordEvents events = new RecordEvents();
    private QNRTCClient client;
    private FragmentActivity activity;
    private String dir;

    @Before
    public void setUp() {
        QNRTC.init(context, new QNRTCSetting(), state -> { });
        client = QNRTC.createClient(new RecordingClientListener());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        dir = new File(tmp.getRoot(), "records").getPath();
    }

    @After
    public void tearDown() {
        // The plug-in is one per process: leave it with no recorder.
        plugin.setInterruptCallBack(null);
        plugin.stopMediaRecorder(context, client);
        plugin.releaseScreenShareTrack(context);
        QNRTC.deinit();
    }

    @Test
    public void startRecordsScreenAndRoomAudioToFile() throws Exception {
        // The arguments are 90x64 at 15 fps and 400 kbps, recorded into dir under the name "room".
        plugin.startMediaRecorder(client, activity, dir, "room", 90, 64, 15, 400_000, events);
        idle();
        // The file is the given name plus ".mp4" inside dir.
        String path = dir + "/room.mp4";
        assertEquals(List.of("start " + path), events.events);
        File file = new File(path);

        byte[] pcm = new byte[320];
        Arrays.fill(pcm, (byte) 7);
        // Each 16-bit sample 0x0707 has both bytes equal to 7, so the written frame equals pcm
        // whatever the byte order. The 160 samples are the 320 bytes of pcm.
        Devices.play(160, (short) 0x0707, 16000, 1);
        // The mixed frame lands in the file as the audio track's frame, after the 32 header bytes.
        byte[] written = Files.readAllBytes(file.toPath());
        // 32 header bytes plus the 320-byte frame make 352 bytes.
        assertEquals(32 + pcm.length, written.length);
        assertArrayEquals(pcm, Arrays.copyOfRange(written, written.length - pcm.length, written.length));

        // The screen frames follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenCaptureTrack.FRAME_INTERVAL_MS));
        // One frame interval later, the file has grown by more than one 90x64 frame at 4 bytes a
        // pixel, which is 23040 bytes.
        assertTrue(file.length() > written.length + 90 * 64 * 4);
    }

    @Test
    public void stopEndsTheFileOnceAndSecondStopDoesNothing() {
        plugin.startMediaRecorder(client, activity, dir, "room", 90, 64, 15, 400_000, events);
        idle();
        Devices.play(160, (short) 0, 16000, 1);
        plugin.stopMediaRecorder(context, client);
        // The second stop must add no second "stop" event.
        plugin.stopMediaRecorder(context, client);
        assertEquals(List.of("start " + dir + "/room.mp4", "stop"), events.events);

        File file = new File(dir, "room.mp4");
        long length = file.length();
        assertTrue(length > 0);
        // Four frame intervals plus one more played audio frame leave the length unchanged, so
        // neither screen nor audio still writes after stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4 * ScreenCaptureTrack.FRAME_INTERVAL_MS));
        Devices.play(160, (short) 0, 16000, 1);
        assertEquals(length, file.length());
    }

    @Test
    public void interruptedCaptureReachesInterruptCallBack() {
        // Set before any recorder exists: it is attached when the recorder is made.
        plugin.setInterruptCallBack(events);
        plugin.startMediaRecorder(client, activity, dir, "room", 90, 64, 15, 400_000, events);
        idle();
        ScreenCaptureTrack.endProjection();
        // Interruption is reported through the interrupt callback only. The recorder callback
        // hears no stop here.
        assertEquals(List.of("start " + dir + "/room.mp4", "interrupted"), events.events);

        // The recording is still there to stop.
        plugin.stopMediaRecorder(context, client);
        assertEquals(List.of("start " + dir + "/room.mp4", "interrupted", "stop"), events.events);
    }

    @Test
    public void secondStartWhileRecordingFailsAndFirstGoesOn() {
        plugin.startMediaRecorder(client, activity, dir, "room", 90, 64, 15, 400_000, events);
        idle();
        RecordEvents second = new RecordEvents();
        plugin.startMediaRecorder(client, activity, dir, "other", 90, 64, 15, 400_000, second);
        idle();
        // The refused start is reported only through its own callback, as code -1, and no file is
        // made under its name. The first recording's events stay as they were.
        assertEquals(List.of("error -1 Status error"), second.events);
        assertFalse(new File(dir, "other.mp4").exists());

        plugin.stopMediaRecorder(context, client);
        assertEquals(List.of("start " + dir + "/room.mp4", "stop"), events.events);
    }

    @Test
    public void startWithNullClientThrowsAndStartsNothing() {
        // The null client makes start throw on the spot, before anything is posted. After idle, no
        // callback has fired and not even dir has been created.
        assertThrows(NullPointerException.class,
                () -> plugin.startMediaRecorder(null, activity, dir, "room", 90, 64, 15, 400_000, events));
        idle();
        assertEquals(List.of(), events.events);
        assertFalse(new File(dir).exists());
    }

    /**
     * idle runs only the tasks already due on the main looper and does not advance its clock, so
     * no new screen frame is captured here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
