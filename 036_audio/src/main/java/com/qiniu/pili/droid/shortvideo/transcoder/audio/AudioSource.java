/*
 * Holds the settings for one audio input: its data comes from either a file path or an asset
 * descriptor, with only one kept at a time. It also stores whether the input is enabled, the time
 * range to use and a volume pair. Setting a path resets the range to the file's full duration, so
 * call setRange after setSourcePath.
 */
package com.qiniu.pili.droid.shortvideo.transcoder.audio;

import android.content.res.AssetFileDescriptor;

import com.qiniu.droid.shortvideo.util.MediaUtils;

public class AudioSource {
    private boolean enabled;
    private String sourcePath;
    private AssetFileDescriptor assetFileDescriptor;
    private TimeRange range;
    private Volume volume;

    /**
     * Defaults are enabled, a zero-length range and a volume of 1 for both values.
     */
    public AudioSource() {
        enabled = true;
        range = new TimeRange(0L, 0L);
        volume = new Volume(1f, 1f);
    }

    public void setSourcePath(String path) {
        sourcePath = path;
        assetFileDescriptor = null;
        long durationMs = MediaUtils.getDurationMs(path);
        // Replaces any range set earlier, starting at 0 and running to the file's duration.
        range = new TimeRange(0L, durationMs);
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // A descriptor replaces any source path, as setSourcePath() replaces the descriptor.
    public void setAssetFileDescriptor(AssetFileDescriptor descriptor) {
        assetFileDescriptor = descriptor;
        // The range is left as it was, unlike in setSourcePath.
        sourcePath = null;
    }

    public AssetFileDescriptor getAssetFileDescriptor() {
        return assetFileDescriptor;
    }

    public boolean hasAssetFileDescriptor() {
        return null != assetFileDescriptor;
    }

    public void setRange(TimeRange range) {
        // Stored as given, with no check against the source's duration.
        this.range = range;
    }

    public TimeRange getRange() {
        return range;
    }

    // Intentionally does nothing.
    public void setLevel(int level) {
    }

    public void setVolume(Volume volume) {
        this.volume = volume;
    }

    public Volume getVolume() {
        return volume;
    }
}
