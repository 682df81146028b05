/*
 * Forwards playback audio frames from an audio manager to a native observer. The constructor
 * registers the instance as a play-frame listener at once. Native code then supplies an observer
 * handle, and frames that arrive before that handle is set, or after release clears it, are
 * dropped. release unregisters the listener and resets the handle to zero.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.util.RtcLog;

import java.nio.ByteBuffer;

import org.webrtc.CalledByNative;

public class RTCAllAudioDataMixManager implements QNAudioFrameListener {
    /**
     * Zero means there is no observer. It is set only through the native callback and cleared by
     * release.
     */
    private long nativeObserver;
    private RTCAudioManager audioManager;

    public RTCAllAudioDataMixManager(RTCAudioManager audioManager) {
        this.audioManager = audioManager;
        this.audioManager.addPlayFrameListener(this);
    }

    @CalledByNative
    public void setNativeAudioFrameObserver(long nativeObserver) {
        RtcLog.info("RTCAllAudioDataMixManager native observer : " + nativeObserver);
        this.nativeObserver = nativeObserver;
    }

    /**
     * Stops feeding playback frames to native code; the instance is not used again afterwards.
     */
    public void release() {
        audioManager.removePlayFrameListener(this);
        nativeObserver = 0;
    }

    @Override
    public void onAudioFrameAvailable(ByteBuffer audioData, int size, int bitsPerSample, int sampleRate,
                                      int numberOfChannels) {
        //only call native Observer
        if (nativeObserver != 0) {
            // Passes the buffer through unchanged, together with its size and format values.
            nativeOnPlayingAudioFrameAvailable(nativeObserver, audioData, size, bitsPerSample, sampleRate,
                    numberOfChannels);
        }
    }

    private static native void nativeOnPlayingAudioFrameAvailable(long observer, ByteBuffer audioFrame,
                                                                  int audioFrameSize, int bitsPerSample,
                                                                  int sampleRate, int numberOfChannels);
}
