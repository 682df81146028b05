/*
 * Mutable holder of width, height and frame rate.
 */
package com.qiniu.droid.rtc;

import java.util.Locale;

/**
 * 视频格式：宽、高、帧率
 */
public class QNVideoFormat {
    public int width;
    public int height;
    public int frameRate;

    public QNVideoFormat(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    @Override
    public String toString() {
        // Gives e.g. 1280x720@30; the English locale keeps ASCII digits whatever the default
        // locale is.
        return String.format(Locale.ENGLISH, "%dx%d@%d", width, height, frameRate);
    }
}
