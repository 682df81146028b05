/*
 * Part of the native-engine stand-in: mute and destroy of a local track the engine created.
 */
package nativeengine;

import com.qiniu.droid.rtc.track.LocalTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocalTrackImpl.class, isInAndroidSdk = false)
public class ShadowLocalTrackImpl {
    @Implementation
    protected static void nativeSetMuted(long trackNative, boolean muted) {
        EngineTracks.Track t = EngineTracks.get(trackNative);
        if (t != null) {
            t.muted = muted;
        }
    }

    @Implementation
    protected static void nativeDestroyTrack(long trackNative) {
        EngineTracks.remove(trackNative);
    }
}
