/*
 * Drives a 48 kHz stereo 16-bit microphone track with synthetic PCM from Devices and checks volume
 * gain, volume level, mute, frame delivery and how device errors map to event codes. frameListener
 * records a description and the first sample of each frame, and the tests compare those lists with
 * what record fed in. Each test gets a fresh track from setUp and frees it through deinit.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.audio.JavaAudioDeviceModule;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneAudioTrackTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One entry per delivered frame, in the form "1920 bytes 16 bit 48000 Hz 2 ch".
     */
    private final List<String> heard = new ArrayList<>();
    private final List<Short> samples = new ArrayList<>();
    private final QNAudioFrameListener frameListener = (buffer, size, bits, rate, channels) -> {
        heard.add(size + " bytes " + bits + " bit " + rate + " Hz " + channels + " ch");
        // The first 16-bit sample is read in native byte order, which shows the gain applied to
        // it.
        samples.add(buffer.order(ByteOrder.nativeOrder()).getShort(0));
    };
    private QNMicrophoneAudioTrack track;

    @Before
    public void setUp() {
        QNRTC.init(context, new QNRTCSetting(), device -> { });
        track = QNRTC.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic")
                .setAudioQuality(new QNAudioQuality(48000, 2, 16, 64)));
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void volumeLevelMuteFramesAndErrorsOfTheMicrophone() {
        List<String> errors = new ArrayList<>();
        track.setAudioFrameListener(frameListener);
        track.setMicrophoneEventListener((code, message) -> errors.add(code + " " + message));
        // A gain of 2.0 doubles each sample: a fed value of 1000 comes out as 2000.
        track.setVolume(2.0);

        record(1000);
        // 10 ms at 48000 Hz is 480 frames; 480 frames × 2 channels × 2 bytes gives the 1920 bytes
        // of a single frame.
        assertEquals("[1920 bytes 16 bit 48000 Hz 2 ch]", heard.toString());
        assertEquals(2000, (short) samples.get(0));
        // The level is read after the 1000-valued frame, then again after a silent one.
        float loud = track.getVolumeLevel();
        record(0);
        assertEquals(0f, track.getVolumeLevel(), 0f);
        assertTrue(loud > 0f && loud < 1f);

        track.setMuted(true);
        assertTrue(track.isMuted());
        track.setMuted(false);
        assertFalse(track.isMuted());

        JavaAudioDeviceModule.AudioRecordErrorCallback device = Devices.recordErrors();
        device.onWebRtcAudioRecordInitError("no microphone");
        device.onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode.AUDIO_RECORD_START_EXCEPTION, "busy");
        device.onWebRtcAudioRecordError("read failed");
        // An init error maps to 23006, and both a start error and a read error map to 23007, each
        // with its message passed through.
        assertEquals("[23006 no microphone, 23007 busy, 23007 read failed]", errors.toString());
    }

    @Test
    public void volumeOutOfRangeKeepsTheGain() {
        track.setAudioFrameListener(frameListener);
        // Only 0.5 is in range; 10.5 and -1 are ignored, so the fed 1000 comes out as 500.
        track.setVolume(0.5);
        track.setVolume(10.5);
        track.setVolume(-1);
        record(1000);
        assertEquals(500, (short) samples.get(0));
    }

    @Test
    public void aNewFrameListenerReplacesTheOldAndNullStopsFrames() {
        List<String> first = new ArrayList<>();
        track.setAudioFrameListener((buffer, size, bits, rate, channels) -> first.add("frame"));
        // Setting a second listener replaces the first, so the first hears nothing.
        track.setAudioFrameListener(frameListener);
        record(1000);
        assertEquals(0, first.size());
        assertEquals(1, heard.size());

        // A null listener stops delivery: the count stays at one after another frame.
        track.setAudioFrameListener(null);
        record(1000);
        assertEquals(1, heard.size());
    }

    /** 10 ms of 48 kHz stereo PCM, every sample the given value, from the record thread. */
    private static void record(int sample) {
        // 960 is the sample count across both channels, that is 480 frames of two samples each.
        Devices.record(960, (short) sample);
    }
}
