/*
 * Part of the native-engine stand-in: the observer the engine attaches to a client's mix manager
 * (renderer.audio.RTCAllAudioDataMixManager) takes each played frame into the client's mix.
 */
package nativeengine;

import com.qiniu.droid.rtc.renderer.audio.RTCAllAudioDataMixManager;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RTCAllAudioDataMixManager.class, isInAndroidSdk = false)
public class ShadowRTCAllAudioDataMixManager {
    @Implementation
    protected static void nativeOnPlayingAudioFrameAvailable(long observer, ByteBuffer audioFrame, int audioFrameSize,
                                                             int bitsPerSample, int sampleRate, int numberOfChannels) {
        EngineAudioMix.onPlayedFrame(observer, audioFrame, audioFrameSize, bitsPerSample, sampleRate, numberOfChannels);
    }
}
