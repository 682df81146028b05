/*
 * Implements the single-track music mixer over a native handle that is supplied through setHandle
 * after construction. Playback, seeking, volume and start-position calls are synchronized
 * pass-throughs to static native methods, each guarded by checkHandle. While the handle is 0,
 * these calls return false, 0 or nothing and log a warning. Mixing progress, state changes and
 * errors from the native side are reposted to the main thread before they reach the user's
 * listener.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixerState;
import com.qiniu.droid.rtc.utils.RtcLogger;

public class RTCAudioMusicMixer implements QNAudioMusicMixer, QNAudioMusicMixerListener {
    /**
     * Main-looper handler, so listener callbacks always arrive on the Android main thread.
     */
    private final Handler handler;
    private final QNAudioMusicMixerListener listener;
    /**
     * 0 until setHandle is called and again after release; every control method tests it first.
     */
    private long handle;

    public RTCAudioMusicMixer(QNAudioMusicMixerListener listener) {
        handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
    }

    /**
     * Not synchronized; a nonzero value enables the mixer, and 0 disables it again.
     */
    public void setHandle(long handle) {
        this.handle = handle;
        RtcLogger.info("RTCAudioEffectMixer", "native handle " + this.handle);
    }

    @Override
    public synchronized void setPublishEnabled(boolean enabled) {
        if (checkHandle()) {
            nativeSetPublishEnabled(handle, enabled);
        }
    }

    @Override
    public synchronized boolean isPublishEnabled() {
        if (checkHandle()) {
            return nativeIsPublishEnabled(handle);
        }
        return false;
    }

    /**
     * Static and needs no handle, so a file's duration can be read before the mixer is set up.
     */
    public static long getDuration(String musicPath) {
        return nativeGetDuration(musicPath);
    }

    public long getHandle() {
        return handle;
    }

    /**
     * Zeroes only the Java-side handle and calls no native destroy; afterwards every control takes
     * its default path.
     */
    public synchronized void release() {
        if (checkHandle()) {
            handle = 0;
        }
    }

    @Override
    public synchronized boolean start() {
        if (checkHandle()) {
            return nativeStart(handle, 1);
        }
        return false;
    }

    @Override
    public synchronized boolean start(int loopCount) {
        if (checkHandle()) {
            return nativeStart(handle, loopCount);
        }
        return false;
    }

    @Override
    public synchronized boolean stop() {
        if (checkHandle()) {
            return nativeStop(handle);
        }
        return false;
    }

    @Override
    public synchronized boolean pause() {
        if (checkHandle()) {
            return nativePause(handle);
        }
        return false;
    }

    @Override
    public synchronized boolean resume() {
        if (checkHandle()) {
            return nativeResume(handle);
        }
        return false;
    }

    @Override
    public synchronized boolean seekTo(long pos) {
        if (checkHandle()) {
            return nativeSeekTo(handle, pos);
        }
        return false;
    }

    /**
     * This setter and setMusicVolume call the same native setter, and both getters read through
     * nativeGetMusicVolume. The two pairs therefore read and write one shared value.
     */
    @Override
    public synchronized void setMixingVolume(float volume) {
        if (checkHandle()) {
            nativeSetMusicVolume(handle, volume);
        }
    }

    @Override
    public synchronized float getMixingVolume() {
        if (checkHandle()) {
            return nativeGetMusicVolume(handle);
        }
        return 0;
    }

    @Override
    public synchronized void setMusicVolume(float volume) {
        if (checkHandle()) {
            nativeSetMusicVolume(handle, volume);
        }
    }

    @Override
    public synchronized float getMusicVolume() {
        if (checkHandle()) {
            return nativeGetMusicVolume(handle);
        }
        return 0;
    }

    @Override
    public synchronized void setStartPosition(long position) {
        if (checkHandle()) {
            nativeSetStartPosition(handle, position);
        }
    }

    @Override
    public synchronized long getStartPosition() {
        if (checkHandle()) {
            return nativeGetStartPosition(handle);
        }
        return 0;
    }

    @Override
    public synchronized long getCurrentPosition() {
        if (checkHandle()) {
            return nativeGetCurrentPosition(handle);
        }
        return 0;
    }

    /**
     * Returns false and logs when the handle is 0; each caller turns that into its default result.
     */
    private boolean checkHandle() {
        if (handle != 0) {
            return true;
        }
        RtcLogger.warn("RTCAudioEffectMixer", "Invalid native handle " + this + "; check !!!");
        return false;
    }

    /**
     * The position is captured by the lambda, so each reported position reaches the listener in
     * the order it was posted, on the main thread.
     */
    @Override
    public void onMixing(long position) {
        handler.post(() -> {
            if (listener != null) {
                listener.onMixing(position);
            }
        });
    }

    @Override
    public void onStateChanged(QNAudioMusicMixerState state) {
        // The state object is handed to the listener as received, and the null check on listener
        // runs when the main thread handles the post.
        handler.post(() -> {
            if (listener != null) {
                listener.onStateChanged(state);
            }
        });
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        handler.post(() -> {
            if (listener != null) {
                listener.onError(errorCode, errorMessage);
            }
        });
    }

    private native static void nativeSetPublishEnabled(long handle, boolean enabled);
    private native static boolean nativeIsPublishEnabled(long handle);
    private native static boolean nativeStart(long handle, int loopCount);
    private native static boolean nativeStop(long handle);
    private native static boolean nativePause(long handle);
    private native static boolean nativeResume(long handle);
    private native static boolean nativeSeekTo(long handle, long pos);
    private native static long nativeGetCurrentPosition(long handle);
    private native static void nativeSetMusicVolume(long handle, float volume);
    private native static float nativeGetMusicVolume(long handle);
    private native static void nativeSetStartPosition(long handle, long position);
    private native static long nativeGetStartPosition(long handle);
    private native static long nativeGetDuration(String musicPath);
}
