/*
 * A base wrapper around a native track handle that caches the track ID, user ID, tag, video flag
 * and mute state. Each getter refreshes its cached value from native code while the handle is
 * non-zero, and otherwise returns the last cached value, so a destroyed track can still report
 * itself. destroy only zeroes the handle. Subclasses call checkNativeTrack before making native
 * calls.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.util.RtcLog;

import org.webrtc.CalledByNative;

public class TrackImpl implements QNTrack {

    private static final String TAG = "TrackImpl";

    /**
     * A value of 0 means destroyed. It is read and written under the object lock, and volatile as
     * well.
     */
    private volatile long mNativeTrack;
    private String mTrackId;
    private String mUserId;
    private String mTag;
    private boolean mIsVideo;
    private boolean mIsMuted;

    /**
     * The constructor takes a snapshot of every cached value, so the getters have data even if
     * destroy() runs before any of them is called.
     */
    public TrackImpl(long nativeTrack) {
        mNativeTrack = nativeTrack;
        mTrackId = nativeGetTrackID(mNativeTrack);
        mUserId = nativeGetUserID(mNativeTrack);
        mTag = nativeGetTag(mNativeTrack);
        mIsVideo = nativeIsVideo(nativeTrack);
        mIsMuted = nativeIsMuted(nativeTrack);
    }

    public synchronized boolean checkNativeTrack() {
        return mNativeTrack != 0;
    }

    public void warningNativeTrack() {
        RtcLog.warn("No native track for " + this + " !");
    }

    @CalledByNative
    public synchronized long getNativeTrack() {
        return mNativeTrack;
    }

    @Override
    public synchronized String getTrackID() {
        if (mNativeTrack != 0) {
            mTrackId = nativeGetTrackID(mNativeTrack);
        }
        return mTrackId;
    }

    @Override
    public synchronized String getUserID() {
        if (mNativeTrack != 0) {
            mUserId = nativeGetUserID(mNativeTrack);
        }
        return mUserId;
    }

    @Override
    public synchronized String getTag() {
        if (mNativeTrack != 0) {
            mTag = nativeGetTag(mNativeTrack);
        }
        return mTag;
    }

    @Override
    public synchronized boolean isAudio() {
        // The result is the negation of the native video flag, not a call to nativeIsAudio. It
        // refreshes the same mIsVideo field that isVideo uses.
        if (mNativeTrack != 0) {
            mIsVideo = nativeIsVideo(mNativeTrack);
        }
        return !mIsVideo;
    }

    @Override
    public synchronized boolean isVideo() {
        if (mNativeTrack != 0) {
            mIsVideo = nativeIsVideo(mNativeTrack);
        }
        return mIsVideo;
    }

    @Override
    public synchronized boolean isMuted() {
        if (mNativeTrack != 0) {
            mIsMuted = nativeIsMuted(mNativeTrack);
        }
        return mIsMuted;
    }

    /**
     * Only the Java reference to the native handle is cleared here. Later native calls are avoided
     * by the checks against 0.
     */
    public synchronized void destroy() {
        mNativeTrack = 0;
    }

    private static native String nativeGetTrackID(long track);

    private static native String nativeGetUserID(long track);

    private static native String nativeGetTag(long track);

    private static native boolean nativeIsAudio(long track);

    private static native boolean nativeIsVideo(long track);

    private static native boolean nativeIsMuted(long track);
}
