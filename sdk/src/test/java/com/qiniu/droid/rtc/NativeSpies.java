/*
 * Robolectric shadows that replace the native methods of the remote track classes and the
 * all-users mixer with recorders held in static maps and a list. Set calls store their argument
 * under the track handle, and listener registrations get a fresh handle from one shared counter,
 * which the matching unset call uses to remove the entry. The tests then look up these maps to see
 * what the Java side passed down.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.renderer.audio.RTCAllAudioDataMixManager;
import com.qiniu.droid.rtc.track.RemoteAudioTrackImpl;
import com.qiniu.droid.rtc.track.RemoteTrackImpl;
import com.qiniu.droid.rtc.track.RemoteVideoTrackImpl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test doubles for native calls that the native-engine stand-in leaves unanswered: they keep what
 * the Java side handed native code, and hand back registration handles, so that tests can see it.
 * A test class turns them on with @Config(shadows = ...) and calls clear() before each test.
 */
public final class NativeSpies {
    /**
     * incrementAndGet hands out the start value plus one first, and both listener kinds draw from
     * this one counter, so their handles never clash.
     */
    private static final AtomicLong nextHandle = new AtomicLong(0x300000);
    /** Remote track handle to the volume last set. */
    static final Map<Long, Double> volumes = new ConcurrentHashMap<>();
    /** Registration handle to the remote audio frame listener registered under it. */
    static final Map<Long, QNAudioFrameListener> audioFrameListeners = new ConcurrentHashMap<>();
    /** Registration handle to the track info listener registered under it. */
    static final Map<Long, QNTrackInfoChangedListener> infoListeners = new ConcurrentHashMap<>();
    /** Remote track handle to the profile last asked for. */
    static final Map<Long, QNTrackProfile> profiles = new ConcurrentHashMap<>();
    /** Remote track handle to the player that asked for its frames. */
    static final Map<Long, QNRemoteVideoTrack> players = new ConcurrentHashMap<>();
    /** Observer and size of each played frame handed to the all-users mixer. */
    static final List<long[]> mixedFrames = new ArrayList<>();

    private NativeSpies() {
    }

    /**
     * The static maps outlive a single test, so they are emptied here.
     */
    static void clear() {
        volumes.clear();
        audioFrameListeners.clear();
        infoListeners.clear();
        profiles.clear();
        players.clear();
        mixedFrames.clear();
    }

    @Implements(value = RemoteTrackImpl.class, isInAndroidSdk = false)
    public static class Remote {
        @Implementation
        protected static long nativeSetInfoChangedListener(long track, QNTrackInfoChangedListener listener) {
            // The returned handle is what the Java side later passes to the unset call, so it must
            // be the key the listener was stored under.
            long handle = nextHandle.incrementAndGet();
            infoListeners.put(handle, listener);
            return handle;
        }

        @Implementation
        protected static void nativeUnSetInfoChangedListener(long track, long nativeChangeListener) {
            // Removal is by registration handle; the track handle is not used.
            infoListeners.remove(nativeChangeListener);
        }
    }

    @Implements(value = RemoteAudioTrackImpl.class, isInAndroidSdk = false)
    public static class RemoteAudio {
        @Implementation
        protected static long nativeSetAudioFrameListener(long trackNative, QNAudioFrameListener listener) {
            long handle = nextHandle.incrementAndGet();
            audioFrameListeners.put(handle, listener);
            return handle;
        }

        @Implementation
        protected static void nativeUnSetAudioFrameListener(long trackNative, long listenerNative) {
            // Removal is by the handle given out at registration, which leaves other tracks'
            // listeners in place.
            audioFrameListeners.remove(listenerNative);
        }

        @Implementation
        protected static void nativeSetVolume(long trackNative, double volume) {
            // A later call for the same track overwrites the value, so the map holds only the last
            // volume.
            volumes.put(trackNative, volume);
        }
    }

    @Implements(value = RemoteVideoTrackImpl.class, isInAndroidSdk = false)
    public static class RemoteVideo {
        @Implementation
        protected static void nativeAddPlayTarget(long track, QNRemoteVideoTrack player) {
            // One player per track; another call for the same track replaces it.
            players.put(track, player);
        }

        @Implementation
        protected static void nativeSetProfile(long track, QNTrackProfile profile) {
            profiles.put(track, profile);
        }
    }

    @Implements(value = RTCAllAudioDataMixManager.class, isInAndroidSdk = false)
    public static class AllAudioMix {
        @Implementation
        protected static void nativeOnPlayingAudioFrameAvailable(long observer, ByteBuffer audioFrame, int audioFrameSize,
                                                                 int bitsPerSample, int sampleRate, int numberOfChannels) {
            synchronized (mixedFrames) {
                // The int size is widened to long so that it fits in the array with the observer.
                mixedFrames.add(new long[] {observer, audioFrameSize});
            }
        }
    }
}
