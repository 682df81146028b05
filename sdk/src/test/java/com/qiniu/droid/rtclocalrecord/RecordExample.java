/*
 * Runs the local-record plug-in through five jobs, one after another, and prints what each
 * callback heard and how big the files are. The jobs are record, stop twice, share the screen,
 * interrupted capture, and start twice plus a null client. The steps share one client, activity,
 * plug-in and directory, so each step leaves the plug-in stopped or released for the next one.
 * Callbacks come once idle runs the main looper, and screen frames come once nextFrame moves its
 * clock.
 */
package com.qiniu.droid.rtclocalrecord;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.qiniu.droid.rtc.Devices;
import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNRTC;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.RecordingClientListener;
import com.qiniu.droidavbox.avcapture.ScreenCaptureTrack;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local-record plug-in example: starts from QNRTCLocalRecordPlugin.getInstance() after
 * QNRTC.init and QNRTC.createClient, as an app does, runs each job on input it makes and prints
 * what comes back. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordExample {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        QNRTC.init(context, new QNRTCSetting(), state -> { });
        QNRTCClient client = QNRTC.createClient(new RecordingClientListener());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        QNRTCLocalRecordPlugin plugin = QNRTCLocalRecordPlugin.getInstance();
        RecordEvents events = new RecordEvents();
        // The interrupt callback is a separate listener from the recorder callbacks, so step 4
        // shows which of the two heard the interruption.
        RecordEvents interrupts = new RecordEvents();
        plugin.setInterruptCallBack(interrupts);
        // The "records" subdirectory is not created here. The cleanup at the end deletes it and
        // then its temp parent.
        String dir = Files.createTempDirectory("record-example").resolve("records").toString();

        // 1. Record the screen and the room's audio: 90x64, 15 fps, 400 kbps.
        plugin.startMediaRecorder(client, activity, dir, "room", 90, 64, 15, 400_000, events);
        idle();
        File file = new File(dir, "room.mp4");
        print("1. start: " + events.events + "; file made yet " + file.exists());
        Devices.play(160, (short) 0, 16000, 1);
        print("   a 320-byte mixed audio frame played: file " + file.length() + " bytes");
        nextFrame();
        print("   a screen frame later: file " + file.length() + " bytes");

        // 2. Stop, then stop again.
        plugin.stopMediaRecorder(context, client);
        // The length is taken between the two stops so the print can compare it with the size a
        // frame later.
        long length = file.length();
        plugin.stopMediaRecorder(context, client);
        nextFrame();
        print("2. stop twice: " + events.events + "; " + file + " exists " + file.exists()
                + ", " + length + " bytes, a frame later " + file.length() + " bytes");

        // 3. Share the screen as a custom track of 90x64.
        QNCustomVideoTrackConfig config = new QNCustomVideoTrackConfig("screen")
                .setVideoEncoderConfig(new QNVideoEncoderConfig(90, 64, 15, 400));
        RecordEvents share = new RecordEvents();
        plugin.createScreenShareTrack(activity, config, share);
        // share.track is filled in only by onCreateTrack, which runs once the looper has run.
        idle();
        print("3. share: " + share.events + ", a " + share.track.getClass().getSimpleName());
        ((QNCustomVideoTrack) share.track).setVideoFrameListener(share);
        nextFrame();
        print("   frames heard: " + share.frames);
        // After release, another frame interval adds nothing to share.frames.
        plugin.releaseScreenShareTrack(context);
        nextFrame();
        print("   released; a frame later still " + share.frames.size() + " frame(s) heard");

        // 4. The screen capture is ended from outside while recording (the projection is revoked).
        RecordEvents again = new RecordEvents();
        plugin.startMediaRecorder(client, activity, dir, "again", 90, 64, 15, 400_000, again);
        idle();
        // Ends the screen capture from outside while "again" is recording. The stop that follows
        // is reported to again's callback.
        ScreenCaptureTrack.endProjection();
        plugin.stopMediaRecorder(context, client);
        print("4. capture interrupted: interrupt callback " + interrupts.events
                + ", recorder callback " + again.events);

        // 5. Start twice, then with a null client.
        RecordEvents first = new RecordEvents();
        RecordEvents second = new RecordEvents();
        plugin.startMediaRecorder(client, activity, dir, "first", 90, 64, 15, 400_000, first);
        // Both starts are made before the looper runs, and the print shows how the second one
        // fares.
        plugin.startMediaRecorder(client, activity, dir, "second", 90, 64, 15, 400_000, second);
        idle();
        plugin.stopMediaRecorder(context, client);
        print("5. start twice: first " + first.events + ", second " + second.events
                + ", second.mp4 exists " + new File(dir, "second.mp4").exists());
        RecordEvents none = new RecordEvents();
        try {
            // The null client throws, as in LocalRecordTest, where the exception is a
            // NullPointerException.
            plugin.startMediaRecorder(null, activity, dir, "none", 90, 64, 15, 400_000, none);
        } catch (RuntimeException e) {
            print("   start with a null client: " + e.getClass().getSimpleName());
        }
        // The looper runs afterwards to show that the failed start left nothing posted and made no
        // file.
        idle();
        print("   its callback heard " + none.events + ", none.mp4 exists " + new File(dir, "none.mp4").exists());

        // The plug-in outlives this run, so its interrupt callback is cleared before the files and
        // directories are deleted.
        plugin.setInterruptCallBack(null);
        QNRTC.deinit();
        for (File f : new File(dir).listFiles()) {
            f.delete();
        }
        new File(dir).delete();
        new File(dir).getParentFile().delete();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void nextFrame() {
        // Moves the main looper's clock by one frame interval, so the screen capture delivers one
        // frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenCaptureTrack.FRAME_INTERVAL_MS));
    }

    private static void print(String line) {
        System.out.println("[record example] " + line);
    }
}
