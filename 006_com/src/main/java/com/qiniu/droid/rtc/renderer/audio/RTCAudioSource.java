/*
 * Wraps a native audio-source handle for RTCAudioSourceMixer. getID forwards to native code only
 * while the handle is nonzero; once release zeroes the handle, getID returns 0 and logs a warning.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioSource;
import com.qiniu.droid.rtc.utils.RtcLogger;

public class RTCAudioSource implements QNAudioSource {
    private long handle;

    public RTCAudioSource(long handle) {
        this.handle = handle;
    }

    public long getHandle() {
        return handle;
    }

    /**
     * Clears only the Java handle; RTCAudioSourceMixer.release destroys the native source before
     * calling this.
     */
    public synchronized void release() {
        if (checkHandle()) {
            handle = 0;
        }
    }

    @Override
    public synchronized int getID() {
        if (checkHandle()) {
            return nativeGetID(handle);
        }
        return 0;
    }

    private boolean checkHandle() {
        if (handle != 0) {
             return true;
        }
        RtcLogger.warn("RTCAudioSource", "Invalid native handle " + this + "; check !!!");
        return false;
    }

    private native int nativeGetID(long handle);
}
