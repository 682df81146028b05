/*
 * Wraps a native remote track handle so callers can ask whether it is subscribed and can receive
 * info-change callbacks on the Android main thread. Every public method except toString is
 * synchronized. Each of those first checks the native handle, and if the handle is cleared it logs
 * a warning and returns false or does nothing. The handle for the registered native listener is
 * kept in a field, so it can be unregistered when the listener is replaced or when the track is
 * destroyed.
 */
package com.qiniu.droid.rtc.track;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNTrackInfoChangedListener;
import com.qiniu.droid.rtc.QNTrackProfile;

public class RemoteTrackImpl extends TrackImpl implements QNRemoteTrack {

    /**
     * Handle returned by nativeSetInfoChangedListener; 0 means no native listener is registered.
     */
    private long mNativeChangedListener;

    public RemoteTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public synchronized boolean isSubscribed() {
        if (!checkNativeTrack()) {
            warningNativeTrack();
            return false;
        }
        return nativeIsSubscribed(getNativeTrack());
    }

    @Override
    public synchronized void setTrackInfoChangedListener(QNTrackInfoChangedListener listener) {
        if (!checkNativeTrack()) {
            warningNativeTrack();
            return;
        }
        // Any earlier registration is removed first, so there is at most one native listener per
        // track; passing a null listener just clears it.
        if (mNativeChangedListener != 0) {
            nativeUnSetInfoChangedListener(this.getNativeTrack(), mNativeChangedListener);
            mNativeChangedListener = 0;
        }
        if (listener != null) {
            // The user listener is wrapped so that native callbacks are re-posted to a Handler on
            // the main looper.
            mNativeChangedListener = nativeSetInfoChangedListener(this.getNativeTrack(),
                    new WrapperInfoChangedListener(listener, new Handler(Looper.getMainLooper())));
        }
    }

    @Override
    public synchronized void destroy() {
        if (!checkNativeTrack()) {
            warningNativeTrack();
            return;
        }
        // This must run before super.destroy(), which sets the native handle to 0 and leaves
        // nothing to pass to the unregister call.
        if (mNativeChangedListener != 0) {
            nativeUnSetInfoChangedListener(this.getNativeTrack(), mNativeChangedListener);
            mNativeChangedListener = 0;
        }
        super.destroy();
    }

    /**
     * Each callback posts a Runnable to the main handler, so the user listener runs on the main
     * thread in posting order, whatever thread native code calls from.
     */
    class WrapperInfoChangedListener implements QNTrackInfoChangedListener {
        private final QNTrackInfoChangedListener mUserListener;
        private final Handler mMainHandler;

        WrapperInfoChangedListener(QNTrackInfoChangedListener userListener, Handler mainHandler) {
            mUserListener = userListener;
            mMainHandler = mainHandler;
        }

        @Override
        public void onVideoProfileChanged(QNTrackProfile trackProfile) {
            mMainHandler.post(() -> {
                mUserListener.onVideoProfileChanged(trackProfile);
            });
        }

        @Override
        public void onMuteStateChanged(boolean isMuted) {
            mMainHandler.post(() -> {
                mUserListener.onMuteStateChanged(isMuted);
            });
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // warningNativeTrack uses this text. Once the native handle is 0, the getters return their
        // last cached values, so it still prints after destroy.
        sb.append("[userId: ").append(getUserID()).append(", trackId:")
                .append(getTrackID()).append(", video:").append(isVideo())
                .append(", mute:").append(isMuted()).append("]");
        return sb.toString();
    }

    private static native boolean nativeIsSubscribed(long track);

    private static native long nativeSetInfoChangedListener(long track, QNTrackInfoChangedListener listener);

    private static native void nativeUnSetInfoChangedListener(long track, long nativeChangeListener);
}
