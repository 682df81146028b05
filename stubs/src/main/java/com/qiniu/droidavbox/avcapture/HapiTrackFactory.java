/*
 * Stands in for the recorder box's track factory (com.qiniu.droidavbox, the maker's capture,
 * encode and mux library, which can't be had here): makes the tracks.
 */
package com.qiniu.droidavbox.avcapture;

import android.content.Context;

public class HapiTrackFactory {
    /**
     * A screen capture giving frames of width x height; the context may be null.
     */
    public static ScreenCaptureTrack createScreenCaptureTrack(Context context, int width, int height) {
        return new ScreenCaptureTrack(width, height);
    }

    public static CustomAudioTrack createCustomAudioTrack() {
        return new CustomAudioTrack();
    }

    public static CustomVideoTrack createCustomVideoTrack() {
        return new CustomVideoTrack();
    }
}
