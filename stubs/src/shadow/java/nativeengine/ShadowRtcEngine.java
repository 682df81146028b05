/*
 * Part of the native-engine stand-in: the client's native calls (engine.RtcEngine's natives).
 */
package nativeengine;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.renderer.audio.RTCAllAudioDataMixManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RtcEngine.class, isInAndroidSdk = false)
public class ShadowRtcEngine {
    @Implementation
    protected static void nativeSetAllAudioMixedFrameListener(long nativeClient, RTCAllAudioDataMixManager mixManager,
                                                              QNAudioFrameListener listener) {
        EngineAudioMix.setListener(nativeClient, mixManager, listener);
    }
}
