/*
 * Common base for local tracks. Muting and destruction go to the native track after a check that a
 * handle exists, and they warn and do nothing otherwise. toString gives a short summary for logs.
 */
package com.qiniu.droid.rtc.track;

import android.text.TextUtils;

import com.qiniu.droid.rtc.QNLocalTrack;

public class LocalTrackImpl extends TrackImpl implements QNLocalTrack {

    public LocalTrackImpl(long trackNative) {
        super(trackNative);
    }

    @Override
    public void setMuted(boolean muted) {
        if (!checkNativeTrack()) {
            warningNativeTrack();
            return;
        }
        nativeSetMuted(getNativeTrack(), muted);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append("trackId: ").append(getTrackID());
        stringBuilder.append(", video: ").append(isVideo());
        // An empty or null tag is left out of the summary.
        if (!TextUtils.isEmpty(getTag())) {
            stringBuilder.append(", tag: ").append(getTag());
        }
        stringBuilder.append(", muted: ").append(isMuted());
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    @Override
    public void destroy() {
        if (!checkNativeTrack()) {
            warningNativeTrack();
            return;
        }
        // The handle is read before super.destroy() runs, and the native track is destroyed only
        // after the Java-side teardown finishes. A missing handle skips both steps.
        long trackNative = getNativeTrack();
        super.destroy();
        nativeDestroyTrack(trackNative);
    }

    private static native void nativeSetMuted(long trackNative, boolean muted);

    private static native void nativeDestroyTrack(long trackNative);
}
