/*
 * Stand-in for the recorder box's VideoFrame (com.qiniu.droidavbox): one raw image and its size
 * and rotation, pushed into a CustomVideoTrack.
 */
package com.qiniu.droidavbox.avcapture;

import com.qiniu.droidavbox.avparam.AVImgFmt;

import java.nio.ByteBuffer;

public class VideoFrame {
    private final int width;
    private final int height;
    private final int rotation;
    private final ImgBuffer buffer;

    public VideoFrame(int width, int height, int rotation, ImgBuffer buffer) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.buffer = buffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public ImgBuffer getBuffer() {
        return buffer;
    }

    /** The image bytes (from position to limit) and their pixel format. */
    public static class ImgBuffer {
        private final ByteBuffer data;
        private final AVImgFmt format;

        public ImgBuffer(ByteBuffer data, AVImgFmt format) {
            this.data = data;
            this.format = format;
        }

        public ByteBuffer getData() {
            return data;
        }

        public AVImgFmt getFormat() {
            return format;
        }
    }
}
