package com.qiniu.droid.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.renderer.audio.RTCAllAudioDataMixManager;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioManager;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The remote tracks' mixed audio and the mixed audio of all users (the played audio goes to the
 * engine's mixer through RTCAllAudioDataMixManager, and the mix to the listener).
 */
@RunWith(RobolectricTestRunner.class)
public class MixedAudioTest {
    private QNRTCClient client;

    @Before
    public void setUp() {
        NativeSpies.clear();
        QNRTC.init(RuntimeEnvironment.getApplication(), new QNRTCSetting(), device -> { });
        client = QNRTC.createClient(new RecordingClientListener());
        client.join(RoomToken.make("app1", "room1", "alice", "ak", "sk"));
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void remoteTracksMixedListenerGoesToTheEngine() {
        QNAudioFrameListener listener = (data, size, bits, rate, channels) -> { };
        client.setRemoteTracksMixedAudioListener(listener);
        assertSame(listener, EngineSide.lastCall("setRemoteTracksMixedAudioListener").get(0));
    }

    @Test
    public void playedAudioReachesTheAllUsersListenerWhileItIsSet() throws Exception {
        List<Integer> sizes = new ArrayList<>();
        client.setAllAudioMixedFrameListener((data, size, bits, rate, channels) -> sizes.add(size));
        // The engine attaches its observer to the client's mix manager and hands it the mix.
        play();
        assertEquals(List.of(320), sizes);

        client.setAllAudioMixedFrameListener(null);
        play();
        assertEquals(List.of(320), sizes);
    }

    @Test
    @Config(shadows = NativeSpies.AllAudioMix.class)
    public void mixManagerDropsPlayedAudioUntilTheEngineAttachesItsObserver() throws Exception {
        RTCAllAudioDataMixManager mixManager = new RTCAllAudioDataMixManager(RtcCore.getAudioManager());
        play();
        assertTrue(NativeSpies.mixedFrames.isEmpty());
        mixManager.setNativeAudioFrameObserver(0x77);
        play();
        assertEquals(1, NativeSpies.mixedFrames.size());
        assertArrayEquals(new long[] {0x77, 320}, NativeSpies.mixedFrames.get(0));
        mixManager.release();
    }

    /** 10 ms of 16 kHz mono 16-bit audio, as the playout thread hands it to the audio manager. */
    private static void play() throws Exception {
        RTCAudioManager audioManager = RtcCore.getAudioManager();
        Field field = RTCAudioManager.class.getDeclaredField("playDataCallback");
        field.setAccessible(true);
        EngineSide.call(field.get(audioManager), "onAudioDataAvailable", ByteBuffer.allocateDirect(320), 320, 16,
                16000, 1, 0L);
    }
}
