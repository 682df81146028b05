/*
 * Wraps a native track handle and caches its track id, user id, tag, kind and mute flag on the
 * Java side. syncFromNative fills that cache from native the first time it sees a nonzero handle
 * and reports whether a handle is still set. Each getter calls it and, while the handle is set,
 * refreshes its own field from native before returning it. After destroy zeroes the handle,
 * getters return the last cached values, or null and false if nothing was ever loaded.
 */
package com.qiniu.droid.rtc.track;

import rtc.internal.core.common.log.TrackLogger;

import com.qiniu.droid.rtc.QNTrack;

import org.webrtc.CalledByNative;

public class TrackImpl implements QNTrack {

    /**
     * Zero means detached; destroy sets it, and every native call is guarded by a nonzero check
     * through syncFromNative.
     */
    public volatile long nativeTrack;
    public String trackId;
    public String userId;
    public String tag;
    public boolean video;
    public boolean muted;
    /**
     * Never reset, so the full load runs at most once per object, even though the getters keep
     * refreshing single fields.
     */
    public volatile boolean stateLoaded = false;

    public TrackImpl(long nativeTrack) {
        this.nativeTrack = nativeTrack;
    }

    public static native String nativeGetLocalID(long nativeTrack);

    public static native String nativeGetTrackID(long nativeTrack);

    public static native String nativeGetUserID(long nativeTrack);

    public static native String nativeGetTag(long nativeTrack);

    public static native boolean nativeIsVideo(long nativeTrack);

    public static native boolean nativeIsMuted(long nativeTrack);

    // Loads the cached track state once; returns whether a native track is still attached
    public synchronized boolean syncFromNative() {
        if (nativeTrack != 0 && !stateLoaded) {
            trackId = nativeGetTrackID(nativeTrack);
            userId = nativeGetUserID(nativeTrack);
            tag = nativeGetTag(nativeTrack);
            video = nativeIsVideo(nativeTrack);
            muted = nativeIsMuted(nativeTrack);
            stateLoaded = true;
        }
        return nativeTrack != 0;
    }

    public void logMissingNativeTrack() {
        TrackLogger.logDebug("QRTCDroid", "No native track for " + this + " !");
    }

    @CalledByNative
    public synchronized long getNativeTrack() {
        return nativeTrack;
    }

    /**
     * The local id is not cached, so a detached track yields an empty string rather than a last
     * known value.
     */
    public String getLocalId() {
        String localId = "";
        if (syncFromNative()) {
            localId = nativeGetLocalID(nativeTrack);
        }
        return localId;
    }

    @Override
    public String getTrackID() {
        if (syncFromNative()) {
            this.trackId = nativeGetTrackID(nativeTrack);
        }
        return trackId;
    }

    @Override
    public String getUserID() {
        if (syncFromNative()) {
            this.userId = nativeGetUserID(nativeTrack);
        }
        return userId;
    }

    @Override
    public String getTag() {
        if (syncFromNative()) {
            this.tag = nativeGetTag(nativeTrack);
        }
        return tag;
    }

    @Override
    public boolean isAudio() {
        if (syncFromNative()) {
            this.video = nativeIsVideo(nativeTrack);
        }
        // Audio is derived as not video: a track destroyed before any load has video false, so
        // isAudio returns true.
        return !this.video;
    }

    @Override
    public boolean isVideo() {
        if (syncFromNative()) {
            this.video = nativeIsVideo(nativeTrack);
        }
        return this.video;
    }

    @Override
    public boolean isMuted() {
        if (syncFromNative()) {
            this.muted = nativeIsMuted(nativeTrack);
        }
        return this.muted;
    }

    public void destroy() {
        // Locking on this waits for a running syncFromNative load to finish before the handle is
        // cleared.
        synchronized (this) {
            this.nativeTrack = 0;
        }
    }
}
