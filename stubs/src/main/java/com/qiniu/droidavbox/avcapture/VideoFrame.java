/*
 * Stands in for the recorder box's video frame (com.qiniu.droidavbox, the maker's capture, encode
 * and mux library, which can't be had here): one image, its size and its pixels. The rotation is
 * not kept: the plain packer writes the pixels as they are.
 */
package com.qiniu.droidavbox.avcapture;

import com.qiniu.droidavbox.avparam.AVImgFmt;

import java.nio.ByteBuffer;

public class VideoFrame {
    private final int width;
    private final int height;
    private final Buffer buffer;

    public interface Buffer {
    }

    /**
     * Pixels in memory (from the data's position to its limit), as an image reader gives them:
     * pixelStride bytes a pixel, each row followed by rowPadding bytes.
     */
    public static class ImgBuffer implements Buffer {
        private final ByteBuffer data;
        private final int pixelStride;
        private final int rowPadding;

        public ImgBuffer(ByteBuffer data, int pixelStride, int rowPadding) {
            this.data = data;
            this.pixelStride = pixelStride;
            this.rowPadding = rowPadding;
        }

        /**
         * Planes of the given format without row padding; NV21's luma has one byte a pixel.
         */
        public ImgBuffer(ByteBuffer data, AVImgFmt format) {
            this(data, 1, 0);
        }

        public ByteBuffer getData() {
            return data;
        }

        public int getPixelStride() {
            return pixelStride;
        }

        public int getRowPadding() {
            return rowPadding;
        }
    }

    public VideoFrame(int width, int height, int rotation, Buffer buffer) {
        this.width = width;
        this.height = height;
        this.buffer = buffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Buffer getBuffer() {
        return buffer;
    }
}
