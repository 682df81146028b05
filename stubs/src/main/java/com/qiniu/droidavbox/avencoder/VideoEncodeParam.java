/*
 * Stand-in for the recorder box's VideoEncodeParam (com.qiniu.droidavbox): size, bit rate and
 * frame rate of a video track's encoding.
 */
package com.qiniu.droidavbox.avencoder;

public class VideoEncodeParam extends EncodeParam {
    public final int width;
    public final int height;
    public final int bitrate;
    public final int fps;

    public VideoEncodeParam(int width, int height, int bitrate, int fps) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.fps = fps;
    }
}
