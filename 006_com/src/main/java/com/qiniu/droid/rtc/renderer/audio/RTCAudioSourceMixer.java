/*
 * Implements the source mixer, through which callers push their own PCM frames into the native
 * mixer under a source ID. The native mixer handle arrives through setHandle. Sources are created
 * natively, wrapped in RTCAudioSource objects and listed, so that release can destroy each native
 * source. Volume, publish and push calls are synchronized, handle-guarded pass-throughs keyed by
 * source ID. Native errors are reposted to the main thread before they reach the listener.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioFrame;
import com.qiniu.droid.rtc.QNAudioSource;
import com.qiniu.droid.rtc.QNAudioSourceMixer;
import com.qiniu.droid.rtc.QNAudioSourceMixerListener;
import com.qiniu.droid.rtc.utils.RtcLogger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RTCAudioSourceMixer implements QNAudioSourceMixer, QNAudioSourceMixerListener {
    /**
     * Main-looper handler, so onError reaches the listener on the Android main thread.
     */
    private final Handler handler;
    private final QNAudioSourceMixerListener listener;
    /**
     * The wrappers this mixer created; release walks this list to destroy each native source.
     */
    private final List<RTCAudioSource> sources;
    /**
     * 0 until setHandle is called; while it is 0, every operation returns its default and logs a
     * warning.
     */
    private long handle;

    public RTCAudioSourceMixer(QNAudioSourceMixerListener listener) {
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        this.sources = new ArrayList<>();
    }

    public void setHandle(long handle) {
        this.handle = handle;
        RtcLogger.info("QRTCDroid", "native handle " + this.handle);
    }

    public long getHandle() {
        return handle;
    }

    /**
     * Each native source is destroyed while its wrapper's handle is still valid, and only then is
     * the wrapper zeroed. The mixer handle is zeroed last, so a second release is a logged no-op.
     */
    public synchronized void release() {
        if (checkHandle()) {
            for (RTCAudioSource source : sources) {
                nativeDestroyAudioSource(handle, source.getHandle());
                source.release();
            }
            handle = 0;
        }
    }

    @Override
    public synchronized QNAudioSource createAudioSource(int sourceID) {
        if (checkHandle()) {
            // The native result is wrapped as returned; a 0 result yields a wrapper whose getID
            // returns 0.
            RTCAudioSource source = new RTCAudioSource(nativeCreateAudioSource(handle, sourceID, false));
            sources.add(source);
            return source;
        }
        return null;
    }

    @Override
    public synchronized QNAudioSource createAudioSource(int sourceID, boolean blockingMode) {
        if (checkHandle()) {
            RTCAudioSource source = new RTCAudioSource(nativeCreateAudioSource(handle, sourceID, blockingMode));
            sources.add(source);
            return source;
        }
        return null;
    }

    /**
     * This and the following per-ID controls go straight to native code by source ID without
     * consulting the sources list.
     */
    @Override
    public synchronized void setPublishEnabled(int sourceID, boolean enabled) {
        if (checkHandle()) {
            nativeSetPublishEnabled(handle, sourceID, enabled);
        }
    }

    @Override
    public synchronized boolean isPublishEnabled(int sourceID) {
        if (checkHandle()) {
            return nativeIsPublishEnabled(handle, sourceID);
        }
        return false;
    }

    @Override
    public synchronized void setVolume(int sourceID, float volume) {
        if (checkHandle()) {
            nativeSetVolume(handle, sourceID, volume);
        }
    }

    @Override
    public synchronized float getVolume(int sourceID) {
        if (checkHandle()) {
            return nativeGetVolume(handle, sourceID);
        }
        return 0;
    }

    /**
     * Applies one volume across the native mixer instead of looping over the sources list.
     */
    @Override
    public synchronized void setAllSourcesVolume(float volume) {
        if (checkHandle()) {
            nativeSetAllSourcesVolume(handle, volume);
        }
    }

    @Override
    public synchronized int pushAudioFrame(int sourceID, QNAudioFrame frame) {
        if (checkHandle()) {
            return nativePushAudioFrame(handle, sourceID, frame.getData(), frame.getSize(),
                    frame.getBitsPerSample(), frame.getSampleRate(), frame.getNumberOfChannels());
        }
        return 0;
    }

    /**
     * The error arguments are captured by the lambda, and the listener null check runs later on
     * the main thread.
     */
    @Override
    public void onError(int errorCode, String errorMessage) {
        handler.post(() -> {
            if (listener != null) {
                listener.onError(errorCode, errorMessage);
            }
        });
    }

    private boolean checkHandle() {
        if (handle != 0) {
            return true;
        }
        RtcLogger.warn("QRTCDroid", "Invalid native handle " + this + "; check !!!");
        return false;
    }

    private native static long nativeCreateAudioSource(long handle, int sourceID, boolean blockingMode);
    private native static void nativeDestroyAudioSource(long handle, long sourceHandle);
    private native static void nativeSetAllSourcesVolume(long handle, float volume);
    private native static float nativeGetVolume(long handle, int sourceID);
    private native static void nativeSetVolume(long handle, int sourceID, float volume);
    private native static void nativeSetPublishEnabled(long handle, int sourceID, boolean enabled);
    private native static boolean nativeIsPublishEnabled(long handle, int sourceID);
    private native static int nativePushAudioFrame(long handle, int sourceID, ByteBuffer data, int size,
                                            int bitsPerSample, int sampleRate, int channelCount);
}
