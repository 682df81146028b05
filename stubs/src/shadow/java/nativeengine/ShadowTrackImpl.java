/*
 * Part of the native-engine stand-in: answers TrackImpl's native getters from the tracks the
 * engine created (EngineTracks).
 */
package nativeengine;

import com.qiniu.droid.rtc.track.TrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each getter looks the handle up in EngineTracks; an unknown handle gives null strings and false
 * flags, and any known non-video track counts as audio.
 */
@Implements(value = TrackImpl.class, isInAndroidSdk = false)
public class ShadowTrackImpl {
    @Implementation
    protected static String nativeGetTrackID(long track) {
        EngineTracks.Track t = EngineTracks.get(track);
        return t == null ? null : t.trackId;
    }

    @Implementation
    protected static String nativeGetUserID(long track) {
        EngineTracks.Track t = EngineTracks.get(track);
        return t == null ? null : t.userId;
    }

    @Implementation
    protected static String nativeGetTag(long track) {
        EngineTracks.Track t = EngineTracks.get(track);
        return t == null ? null : t.tag;
    }

    @Implementation
    protected static boolean nativeIsAudio(long track) {
        EngineTracks.Track t = EngineTracks.get(track);
        return t != null && !t.video;
    }

    @Implementation
    protected static boolean nativeIsVideo(long track) {
        EngineTracks.Track t = EngineTracks.get(track);
        return t != null && t.video;
    }

    @Implementation
    protected static boolean nativeIsMuted(long track) {
        EngineTracks.Track t = EngineTracks.get(track);
        return t != null && t.muted;
    }
}
