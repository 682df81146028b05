package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.renderer.audio.AudioDataSink;
import com.qiniu.droid.rtc.track.LocalAudioTrackImpl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioFramesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** What a frame listener heard: first sample, size, bits, rate, channels. */
    private final List<String> frames = new ArrayList<>();
    private final QNAudioFrameListener frameListener = (data, size, bits, rate, channels) ->
            frames.add(data.order(ByteOrder.nativeOrder()).getShort(0) + " " + size + " " + bits + " " + rate + " " + channels);

    @Before
    public void setUp() {
        QNRTC.init(context, new QNRTCSetting(), device -> { });
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void framesReachTheirListenersWithTheirFormat() {
        // Microphone: each recorded frame, after the track's volume, and its level.
        QNMicrophoneAudioTrack microphone = QNRTC.createMicrophoneAudioTrack();
        microphone.setAudioFrameListener(frameListener);
        List<Double> volumes = new ArrayList<>();
        ((LocalAudioTrackImpl) microphone).setAudioVolumeCallback((track, volume) -> {
            assertSame(microphone, track);
            volumes.add(volume);
        });
        microphone.setVolume(2.0);
        Devices.record(160, (short) 100);
        assertEquals("[200 320 16 16000 1]", frames.toString());
        assertEquals(1, volumes.size());
        assertTrue(volumes.get(0) > 0);
        assertEquals(volumes.get(0), microphone.getVolumeLevel(), 1e-6);

        // Played audio, as the device plays it.
        frames.clear();
        RtcCore.setMixedAudioFrameListener(frameListener);
        Devices.play(480, (short) 7, 48000, 1);
        assertEquals("[7 960 16 48000 1]", frames.toString());
        RtcCore.setMixedAudioFrameListener(null);

        // Custom: each pushed frame, in the track's format; a frame of another format is
        // converted first.
        frames.clear();
        QNCustomAudioTrack custom = QNRTC.createCustomAudioTrack(new QNCustomAudioTrackConfig("music")
                .setAudioQuality(new QNAudioQuality(48000, 2, 16, 64)));
        custom.setAudioFrameListener(frameListener);
        custom.pushAudioFrame(new QNAudioFrame(Devices.pcm(960, (short) 300), 1920, 16, 48000, 2));
        custom.pushAudioFrame(new QNAudioFrame(Devices.pcm(480, (short) 400), 960, 16, 48000, 1));
        assertEquals("[300 1920 16 48000 2, 400 1920 16 48000 2]", frames.toString());
    }

    @Test
    public void audioDataSinkGivesTheSizeInBytes() {
        AudioDataSink sink = new AudioDataSink();
        sink.onData(ByteBuffer.allocate(3840), 32, 48000, 2, 480);
        sink.setDataListener((data, size, bits, rate, channels, receivedMs) ->
                frames.add(size + " " + bits + " " + rate + " " + channels));
        sink.onData(ByteBuffer.allocate(3840), 32, 48000, 2, 480);
        assertEquals("[3840 32 48000 2]", frames.toString());
    }
}
