package com.qiniu.droid.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK example: starts from QNRTC as an app does, runs each job on input it makes and prints
 * what comes back. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void run() {
        QNRTCSetting setting = new QNRTCSetting().setLogLevel(QNLogLevel.INFO);
        QNRTC.init(context, setting, device -> print("audio route changed: " + device));
        print("init with " + setting);

        RecordingClientListener clientListener = new RecordingClientListener();
        QNRTCClient client = QNRTC.createClient(new QNRTCClientConfig(QNClientMode.RTC, QNClientRole.BROADCASTER), clientListener);
        print("client: " + client + ", state " + client.getConnectionState());
        print("a second client while one is held: " + QNRTC.createClient(clientListener));

        QNMicrophoneAudioTrack microphone = QNRTC.createMicrophoneAudioTrack();
        QNCustomVideoTrack customVideo = QNRTC.createCustomVideoTrack(new QNCustomVideoTrackConfig("screen"));
        print("tracks: " + microphone + " " + customVideo);

        QNRTC.deinit();
        idle();
        print("deinit; client after deinit: " + QNRTC.createClient(clientListener));
        print("events heard: " + clientListener.events);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String line) {
        System.out.println("[sdk example] " + line);
    }
}
