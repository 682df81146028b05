/*
 * Drives the client, the remote track classes and the audio mix manager from the engine's side,
 * then checks what reaches the app listener, the view, the frame listeners and the native spies.
 * setUp clears the spies, starts QNRTC and joins a room, so every test begins with a connected
 * client whose first two recorded events are the CONNECTING and CONNECTED states. Client and track
 * callbacks reach the app on the main looper, which is why listener assertions follow idle().
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.internal.RtcEngineEventListener;
import com.qiniu.droid.rtc.renderer.audio.RTCAllAudioDataMixManager;
import com.qiniu.droid.rtc.room.RemotePeer;
import com.qiniu.droid.rtc.track.RemoteAudioTrackImpl;
import com.qiniu.droid.rtc.track.RemoteVideoTrackImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nativeengine.EngineTracks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/**
 * A remote user and its tracks, the remote tracks' mixed audio and the mixed audio of all users
 * (the played audio goes to the engine's mixer through RTCAllAudioDataMixManager, and the mix to
 * the listener): the test plays the engine, calling the client's and the tracks' @CalledByNative
 * members as the engine does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeSpies.Remote.class, NativeSpies.RemoteAudio.class, NativeSpies.RemoteVideo.class})
public class RemoteTracksTest {
    private final RecordingClientListener listener = new RecordingClientListener();
    private QNRTCClient client;

    @Before
    public void setUp() {
        // The spy maps are static and would otherwise still hold handles and listeners from the
        // previous test.
        NativeSpies.clear();
        QNRTC.init(RuntimeEnvironment.getApplication(), new QNRTCSetting(), device -> { });
        client = QNRTC.createClient(listener);
        // Joining produces the two state events that every test's listener starts with.
        client.join(RoomToken.make("app1", "room1", "alice", "ak", "sk"));
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteUserWithTracksReachesTheAppAndIsSubscribed() {
        client.setAutoSubscribe(false);
        // The flag is forwarded to the engine as the call's only argument.
        assertEquals(Collections.singletonList(false), EngineSide.lastCall("setAutoSubscribe"));

        RemoteAudioTrackImpl audio = new RemoteAudioTrackImpl(EngineTracks.add("bob", "microphone", false));
        RemoteVideoTrackImpl video = new RemoteVideoTrackImpl(EngineTracks.add("bob", "camera", true));
        RemotePeer bob = new RemotePeer("bob", "{\"nick\":\"Bob\"}");
        // The tracks are handed over video first, yet the peer files them by kind into one audio
        // list and one video list.
        EngineSide.call(bob, "remoteTrackAdded", Arrays.asList(video, audio));
        assertEquals(Collections.singletonList(audio), bob.getAudioTracks());
        assertEquals(Collections.singletonList(video), bob.getVideoTracks());

        RtcEngineEventListener engine = EngineSide.events();
        engine.onRemoteUserJoined("bob", "{\"nick\":\"Bob\"}");
        // Published in audio, video order, so index 1 of publishedTracks is the camera track.
        engine.onRemotePublished("bob", Arrays.asList(audio, video));
        idle();
        assertEquals(Arrays.asList("state CONNECTING", "state CONNECTED", "joined bob {\"nick\":\"Bob\"}",
                "published bob 2"), listener.events);
        assertEquals("camera", listener.publishedTracks.get(1).getTag());

        // Subscribes to exactly the tracks the listener was told of; the engine gets them as one
        // list.
        client.subscribe(listener.publishedTracks);
        assertEquals(Arrays.asList(audio, video), EngineSide.lastCall("subscribe").get(0));
        engine.onSubscribed("bob", Arrays.asList(audio, video));
        client.unsubscribe(video);
        assertEquals(Collections.singletonList(video), EngineSide.lastCall("unsubscribe").get(0));
        engine.onRemoteUnpublished("bob", Collections.singletonList(video));
        engine.onRemoteUserLeft("bob");
        idle();
        // Indexes 4 to 6 skip the two states, joined and published that were recorded earlier.
        assertEquals(Arrays.asList("subscribed bob 1 1", "unpublished bob 1", "left bob"),
                listener.events.subList(4, 7));
    }

    @Test
    public void remoteVideoPlaysOnAViewAndFeedsTheFrameListenerNv21() {
        // The handle from EngineTracks is the key of every spy map for this track.
        long handle = EngineTracks.add("bob", "camera", true);
        RemoteVideoTrackImpl video = new RemoteVideoTrackImpl(handle);
        QNSurfaceView view = new QNSurfaceView(RuntimeEnvironment.getApplication());
        List<VideoFrame> rendered = new ArrayList<>();
        view.setRenderVideoCallback(rendered::add);
        List<Object[]> yuv = new ArrayList<>();
        video.setVideoFrameListener(new QNVideoFrameListener() {
            @Override
            public void onYUVFrameAvailable(byte[] data, QNVideoFrameType type, int width, int height, int rotation,
                                            long timestampNs) {
                yuv.add(new Object[] {data.clone(), type, width, height, rotation, timestampNs});
            }

            @Override
            public int onTextureFrameAvailable(int textureId, QNVideoFrameType type, int width, int height,
                                               int rotation, long timestampNs, float[] transformMatrix) {
                return textureId;
            }
        });
        video.play(view);
        // play registers the track itself with the native player under its handle.
        assertSame(video, NativeSpies.players.get(handle));
        video.setProfile(QNTrackProfile.LOW);
        assertEquals(QNTrackProfile.LOW, NativeSpies.profiles.get(handle));
        // The engine tells of the switch on its own thread; the app hears it on the main thread.
        List<QNTrackProfile> switched = new ArrayList<>();
        video.setTrackInfoChangedListener(new QNTrackInfoChangedListener() {
            @Override
            public void onVideoProfileChanged(QNTrackProfile profile) {
                switched.add(profile);
            }

            @Override
            public void onMuteStateChanged(boolean isMuted) {
            }
        });
        // The listener the track registered natively is called as the engine would call it; the
        // app's listener hears nothing until the main looper runs.
        NativeSpies.infoListeners.values().iterator().next().onVideoProfileChanged(QNTrackProfile.LOW);
        assertTrue(switched.isEmpty());
        idle();
        assertEquals(Collections.singletonList(QNTrackProfile.LOW), switched);

        // A decoded 4x2 I420 frame, as the engine hands it over.
        JavaI420Buffer i420 = JavaI420Buffer.allocate(4, 2);
        // Worked: a 4x2 I420 frame has 8 Y bytes and 2x1 U and V planes of 2 bytes each.
        i420.getDataY().put(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        i420.getDataU().put(new byte[] {10, 11});
        i420.getDataV().put(new byte[] {20, 21});
        VideoFrame frame = new VideoFrame(i420, 90, 1234L);
        // onFrame is called by name, as the engine calls the track.
        EngineSide.call(video, "onFrame", frame);

        // The view gets the original VideoFrame object, while the YUV listener gets converted
        // bytes.
        assertEquals(Collections.singletonList(frame), rendered);
        Object[] got = yuv.get(0);
        // NV21: the Y plane, then V and U interleaved.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11}, (byte[]) got[0]);
        // The NV21 array is 8 + 4 = 12 bytes; width 4, height 2, rotation 90 and timestamp 1234
        // pass through unchanged, so the size is not swapped for the rotation.
        assertEquals(Arrays.asList(QNVideoFrameType.YUV_NV21, 4, 2, 90, 1234L), Arrays.asList(got).subList(1, 6));

        // Once the track is gone, frames go nowhere.
        video.destroy();
        // destroy removes the info listener from the native registry.
        assertTrue(NativeSpies.infoListeners.isEmpty());
        EngineSide.call(video, "onFrame", frame);
        // Both counts stay at 1: the frame after destroy reached neither the view nor the
        // listener.
        assertEquals(1, rendered.size());
        assertEquals(1, yuv.size());
    }

    @Test
    public void remoteAudioVolumeAndOneFrameListenerAtATime() {
        long handle = EngineTracks.add("bob", "microphone", false);
        RemoteAudioTrackImpl audio = new RemoteAudioTrackImpl(handle);
        audio.setVolume(0.5);
        // The volume is forwarded unchanged and keyed by the track's handle.
        assertEquals(0.5, NativeSpies.volumes.get(handle), 0);

        QNAudioFrameListener first = (data, size, bits, rate, channels) -> { };
        QNAudioFrameListener second = (data, size, bits, rate, channels) -> { };
        audio.setAudioFrameListener(first);
        audio.setAudioFrameListener(second);
        // Setting a listener replaces the previous one in the native registry, so only the second
        // is left.
        assertEquals(Collections.singletonList(second), new ArrayList<>(NativeSpies.audioFrameListeners.values()));
        audio.setAudioFrameListener(null);
        // null unregisters the listener altogether.
        assertTrue(NativeSpies.audioFrameListeners.isEmpty());

        // Destroy takes the listener off; later calls don't reach the engine.
        audio.setAudioFrameListener(first);
        audio.destroy();
        assertTrue(NativeSpies.audioFrameListeners.isEmpty());
        audio.setVolume(1.0);
        // Still 0.5: after destroy, setVolume no longer reaches the native side.
        assertEquals(0.5, NativeSpies.volumes.get(handle), 0);
    }

    @Test
    public void remoteTracksMixedListenerGoesToTheEngine() {
        QNAudioFrameListener listener = (data, size, bits, rate, channels) -> { };
        client.setRemoteTracksMixedAudioListener(listener);
        // The client hands the app's listener object itself to the engine, not a wrapper.
        assertSame(listener, EngineSide.lastCall("setRemoteTracksMixedAudioListener").get(0));
    }

    @Test
    public void playedAudioReachesTheAllUsersListenerWhileItIsSet() {
        List<Integer> sizes = new ArrayList<>();
        // The listener records the byte size of each played frame it hears.
        client.setAllAudioMixedFrameListener((data, size, bits, rate, channels) -> sizes.add(size));
        // The engine attaches its observer to the client's mix manager and hands it the mix.
        Devices.play(160, (short) 0, 16000, 1);
        // Worked: 160 mono 16-bit samples are 160 × 2 = 320 bytes.
        assertEquals(List.of(320), sizes);

        client.setAllAudioMixedFrameListener(null);
        Devices.play(160, (short) 0, 16000, 1);
        // Still one entry: once the listener is cleared, played frames are not reported.
        assertEquals(List.of(320), sizes);
    }

    @Test
    @Config(shadows = NativeSpies.AllAudioMix.class)
    public void mixManagerDropsPlayedAudioUntilTheEngineAttachesItsObserver() {
        // A separate manager under the AllAudioMix shadow, which records the observer and byte
        // count of every frame handed to the native mixer.
        RTCAllAudioDataMixManager mixManager = new RTCAllAudioDataMixManager(RtcCore.getAudioManager());
        Devices.play(160, (short) 0, 16000, 1);
        // No observer is attached yet, so the played frame is dropped.
        assertTrue(NativeSpies.mixedFrames.isEmpty());
        mixManager.setNativeAudioFrameObserver(0x77);
        Devices.play(160, (short) 0, 16000, 1);
        assertEquals(1, NativeSpies.mixedFrames.size());
        // Each record is the value given to setNativeAudioFrameObserver followed by the frame's
        // 320 bytes.
        assertArrayEquals(new long[] {0x77, 320}, NativeSpies.mixedFrames.get(0));
        mixManager.release();
    }
}
