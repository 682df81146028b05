/*
 * Stands in for the recorder box's video encode parameters (com.qiniu.droidavbox, the maker's
 * capture, encode and mux library, which can't be had here).
 */
package com.qiniu.droidavbox.avencoder;

public class VideoEncodeParam extends EncodeParam {
    private final int width;
    private final int height;
    private final int bitrate;
    private final int fps;

    public VideoEncodeParam(int width, int height, int bitrate, int fps) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.fps = fps;
    }

    @Override
    public String toString() {
        return "video " + width + "x" + height + " " + bitrate + "bps " + fps + "fps";
    }
}
