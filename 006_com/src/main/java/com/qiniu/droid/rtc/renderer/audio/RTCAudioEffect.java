/*
 * Wraps a native audio-effect object, held as a long handle, behind the QNAudioEffect interface.
 * Each accessor is synchronized, checks that the handle is nonzero, and then forwards to a native
 * method with that handle. After release sets the handle to 0, getters return 0 or null and
 * setters do nothing, and each such call logs a warning.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioEffect;
import com.qiniu.droid.rtc.utils.RtcLogger;

public class RTCAudioEffect implements QNAudioEffect {
    /**
     * Native pointer value; 0 means unset or released, and it is the only state that checkHandle
     * tests.
     */
    private long handle;

    public RTCAudioEffect(long handle) {
        this.handle = handle;
    }

    public long getHandle() {
        return handle;
    }

    /**
     * Clears only the Java reference. RTCAudioEffectMixer.release calls nativeDestroyAudioEffect
     * with this handle first and then calls this method, so the handle is still valid for the
     * destroy call.
     */
    public synchronized void release() {
        if (checkHandle()) {
            handle = 0;
        }
    }

    /**
     * Static and needs no handle, so a file's duration can be queried before any effect exists.
     */
    public static long getDuration(String effectPath) {
        return nativeGetDuration(effectPath);
    }

    @Override
    public synchronized int getID() {
        if (checkHandle()) {
            return nativeGetID(handle);
        }
        return 0;
    }

    @Override
    public synchronized String getFilePath() {
        if (checkHandle()) {
            return nativeGetFilePath(handle);
        }
        return null;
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
    public synchronized void setLoopCount(int count) {
        if (checkHandle()) {
            nativeSetLoopCount(handle, count);
        }
    }

    @Override
    public synchronized int getLoopCount() {
        if (checkHandle()) {
            return nativeGetLoopCount(handle);
        }
        return 0;
    }

    /**
     * Shared guard: when the handle is 0 it logs and returns false, and each caller then returns
     * its default value.
     */
    private boolean checkHandle() {
        if (handle != 0) {
            return true;
        }
        RtcLogger.warn("RTCAudioEffect", "Invalid native handle " + this + "; check !!!");
        return false;
    }

    private native static long nativeGetDuration(String filePath);
    private native int nativeGetID(long handle);
    private native String nativeGetFilePath(long handle);
    private native void nativeSetStartPosition(long handle, long millisecond);
    private native long nativeGetStartPosition(long handle);
    private native void nativeSetLoopCount(long handle, int loopCount);
    private native int nativeGetLoopCount(long handle);
}
