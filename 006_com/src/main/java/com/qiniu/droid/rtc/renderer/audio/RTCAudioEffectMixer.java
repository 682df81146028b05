/*
 * Implements the effect mixer over a native mixer handle that is supplied after construction
 * through setHandle. Effects are created through the native mixer and wrapped in RTCAudioEffect
 * objects, which the mixer keeps in a list. The list is used to reject duplicate IDs and to
 * destroy every native effect in release. Per-ID and whole-mixer controls are synchronized
 * pass-throughs to static native methods, guarded by checkHandle. The native side reports events
 * through the listener methods, which repost them to the main thread before forwarding them to the
 * user's listener.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioEffect;
import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.utils.RtcLogger;

import java.util.ArrayList;
import java.util.List;

public class RTCAudioEffectMixer implements QNAudioEffectMixer, QNAudioEffectMixerListener {
    /**
     * Bound to the main looper, so the user's listener always runs on the Android main thread,
     * whatever thread the native side calls back on.
     */
    private final Handler handler;
    private final QNAudioEffectMixerListener listener;
    /**
     * Holds the wrappers this mixer created and has not yet released; guarded by the synchronized
     * methods.
     */
    private final List<RTCAudioEffect> effects;
    /**
     * Stays 0 until setHandle is called, and until then every mixer operation returns its default
     * and logs a warning.
     */
    private long handle;

    public RTCAudioEffectMixer(QNAudioEffectMixerListener listener) {
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        this.effects = new ArrayList<>();
    }

    /**
     * Not synchronized; the mixer does nothing until this is called with a nonzero value.
     */
    public void setHandle(long handle) {
        this.handle = handle;
        RtcLogger.info("RTCAudioEffectMixer", "native handle " + this.handle);
    }

    public long getHandle() {
        return handle;
    }

    /**
     * Order matters here. Each native effect is destroyed while both handles are still nonzero,
     * and only then is the wrapper's handle zeroed, so later calls on a wrapper a caller still
     * holds just log a warning. Clearing the list and zeroing the mixer handle last turns a second
     * release into a logged no-op.
     */
    public synchronized void release() {
        if (checkHandle()) {
            for (RTCAudioEffect effect : effects) {
                nativeDestroyAudioEffect(handle, effect.getHandle());
                effect.release();
            }
            effects.clear();
            handle = 0;
        }
    }

    @Override
    public synchronized QNAudioEffect createAudioEffect(int effectID, String effectPath) {
        if (checkHandle()) {
            // Linear duplicate check that reads each wrapper's ID through native getID. For
            // example, creating ID 3 twice returns null the second time and logs an error.
            for (RTCAudioEffect audioEffect : effects) {
                if (audioEffect.getID() == effectID) {
                    RtcLogger.error("RTCAudioEffectMixer", "Already exist effect which ID is " + effectID + ", create failed!");
                    return null;
                }
            }
            // The native result is wrapped as returned; if it is 0, the wrapper is still listed,
            // but all its accessors return defaults.
            RTCAudioEffect effect = new RTCAudioEffect(nativeCreateAudioEffect(handle, effectID, effectPath));
            effects.add(effect);
            return effect;
        }
        return null;
    }

    /**
     * This and the following per-ID controls address effects only by ID and pass straight to
     * native code without consulting the effects list.
     */
    @Override
    public synchronized void setPublishEnabled(int effectID, boolean enabled) {
        if (checkHandle()) {
            nativeSetPublishEnabled(handle, effectID, enabled);
        }
    }

    @Override
    public synchronized boolean isPublishEnabled(int effectID) {
        if (checkHandle()) {
            return nativeIsPublishEnabled(handle, effectID);
        }
        return false;
    }

    @Override
    public synchronized boolean start(int effectID) {
        if (checkHandle()) {
            return nativeStart(handle, effectID);
        }
        return false;
    }

    @Override
    public synchronized boolean stop(int effectID) {
        if (checkHandle()) {
            return nativeStop(handle, effectID);
        }
        return false;
    }

    @Override
    public synchronized boolean pause(int effectID) {
        if (checkHandle()) {
            return nativePause(handle, effectID);
        }
        return false;
    }

    @Override
    public synchronized boolean resume(int effectID) {
        if (checkHandle()) {
            return nativeResume(handle, effectID);
        }
        return false;
    }

    /**
     * The "All" variants act on the native mixer as a whole rather than looping over the effects
     * list.
     */
    @Override
    public synchronized boolean stopAll() {
        if (checkHandle()) {
            return nativeStopAll(handle);
        }
        return false;
    }

    @Override
    public synchronized boolean pauseAll() {
        if (checkHandle()) {
            return nativePauseAll(handle);
        }
        return false;
    }

    @Override
    public synchronized boolean resumeAll() {
        if (checkHandle()) {
            return nativeResumeAll(handle);
        }
        return false;
    }

    @Override
    public synchronized long getCurrentPosition(int effectID) {
        if (checkHandle()) {
            return nativeGetCurrentPosition(handle, effectID);
        }
        return 0;
    }

    @Override
    public synchronized void setVolume(int effectID, float volume) {
        if (checkHandle()) {
            nativeSetVolume(handle, effectID, volume);
        }
    }

    @Override
    public synchronized float getVolume(int effectID) {
        if (checkHandle()) {
            return nativeGetVolume(handle, effectID);
        }
        return 0;
    }

    @Override
    public synchronized void setAllEffectsVolume(float volume) {
        if (checkHandle()) {
            nativeSetAllEffectVolume(handle, volume);
        }
    }

    /**
     * Returns false and logs when handle is 0, for example before setHandle or after release.
     */
    private boolean checkHandle() {
        if (handle != 0) {
            return true;
        }
        RtcLogger.warn("RTCAudioEffectMixer", "Invalid native handle " + this + "; check !!!");
        return false;
    }

    /**
     * The effect ID is captured by the lambda, and the listener null check runs when the main
     * thread handles the post, not when the native side calls in.
     */
    @Override
    public void onEffectFinished(int effectID) {
        handler.post(() -> {
            if (listener != null) {
                listener.onEffectFinished(effectID);
            }
        });
    }

    @Override
    public void onEffectError(int effectID, int errorCode, String errorMessage) {
        handler.post(() -> {
            if (listener != null) {
                listener.onEffectError(effectID, errorCode, errorMessage);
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

    private native static long nativeCreateAudioEffect(long handle, int effectID, String effectPath);
    private native static void nativeDestroyAudioEffect(long handle, long effectHandle);
    private native static void nativeSetPublishEnabled(long handle, int effectID, boolean enabled);
    private native static boolean nativeIsPublishEnabled(long handle, int effectID);
    private native static boolean nativeStart(long handle, int effectID);
    private native static boolean nativeStop(long handle, int effectID);
    private native static boolean nativePause(long handle, int effectID);
    private native static boolean nativeResume(long handle, int effectID);
    private native static boolean nativeStopAll(long handle);
    private native static boolean nativePauseAll(long handle);
    private native static boolean nativeResumeAll(long handle);
    private native static long nativeGetCurrentPosition(long handle, int effectID);
    private native static void nativeSetVolume(long handle, int effectID, float volume);
    private native static float nativeGetVolume(long handle, int effectID);
    private native static void nativeSetAllEffectVolume(long handle, float volume);
}
