/*
 * Part of the native-engine stand-in: the SEI a local video track hands the engine to send is
 * kept with the track (EngineTracks), as the engine receives it.
 */
package nativeengine;

import com.qiniu.droid.rtc.track.LocalVideoTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocalVideoTrackImpl.class, isInAndroidSdk = false)
public class ShadowLocalVideoTrackImpl {
    @Implementation
    protected static void nativeSendSEI(long trackNative, String content, byte[] uuidBytes, int repeatCount) {
        EngineTracks.Track t = EngineTracks.get(trackNative);
        if (t != null) {
            t.sei.add(new EngineTracks.Sei(content, uuidBytes, repeatCount));
        }
    }
}
