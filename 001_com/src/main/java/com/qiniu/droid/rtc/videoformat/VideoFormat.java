/*
 * Holds a capture size and frame rate, printed as [WxH@fps].
 */
package com.qiniu.droid.rtc.videoformat;

public class VideoFormat {
    public int width;
    public int height;
    public int frameRate;

    @Override
    public String toString() {
        return "[" + width + "x" + height + "@" + frameRate + "]";
    }
}
