/*
 * Controls for a remote audio track that go straight to its native track: playback volume, current
 * level and a single audio frame listener. Every method is synchronized on the track, so
 * registering or dropping the native listener handle cannot interleave with destroy, which native
 * code may also call.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;

import org.webrtc.CalledByNative;

public class RemoteAudioTrackImpl extends RemoteTrackImpl implements QNRemoteAudioTrack {

    /**
     * Native handle of the registered frame listener, or 0 when none is registered.
     */
    private long mNativeListener;

    @CalledByNative
    public RemoteAudioTrackImpl(long trackNative) {
        super(trackNative);
    }

    @Override
    public synchronized void setVolume(double volume) {
        if (!checkNativeTrack()) {
            warningNativeTrack();
            return;
        }
        nativeSetVolume(getNativeTrack(), volume);
    }

    @Override
    public synchronized float getVolumeLevel() {
        if (!checkNativeTrack()) {
            warningNativeTrack();
            // Returns 0 when the native track is already gone.
            return 0f;
        }
        return nativeGetVolumeLevel(getNativeTrack());
    }

    @Override
    public synchronized void setAudioFrameListener(QNAudioFrameListener listener) {
        if (!checkNativeTrack()) {
            warningNativeTrack();
            return;
        }
        // Any previous native listener is unregistered first, so passing null just clears it and a
        // new listener replaces the old one rather than adding to it.
        if (mNativeListener != 0) {
            nativeUnSetAudioFrameListener(getNativeTrack(), mNativeListener);
            mNativeListener = 0;
        }
        if (listener != null) {
            mNativeListener = nativeSetAudioFrameListener(getNativeTrack(), listener);
        }
    }

    @Override
    @CalledByNative
    public synchronized void destroy() {
        if (!checkNativeTrack()) {
            warningNativeTrack();
            return;
        }
        // The listener handle is released while the native track still exists, before the base
        // teardown.
        if (mNativeListener != 0) {
            nativeUnSetAudioFrameListener(getNativeTrack(), mNativeListener);
            mNativeListener = 0;
        }
        super.destroy();
    }

    private static native long nativeSetAudioFrameListener(long trackNative, QNAudioFrameListener listener);

    private static native void nativeUnSetAudioFrameListener(long trackNative, long listenerNative);

    private static native void nativeSetVolume(long trackNative, double volume);

    private static native float nativeGetVolumeLevel(long trackNative);
}
