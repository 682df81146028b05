/*
 * Stands in for the recorder box's video encode parameters (com.qiniu.droidavbox, the maker's
 * capture, encode and mux library, which can't be had here): size, bit rate and frame rate of a
 * video track's encoding. The plain packer encodes nothing, so they are not kept.
 */
package com.qiniu.droidavbox.avencoder;

public class VideoEncodeParam extends EncodeParam {
    public VideoEncodeParam(int width, int height, int bitrate, int fps) {
    }
}
