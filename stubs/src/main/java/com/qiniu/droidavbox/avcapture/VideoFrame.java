/*
 * Stands in for the recorder box's video frame (com.qiniu.droidavbox, the maker's capture,
 * encode and mux library, which can't be had here).
 */
package com.qiniu.droidavbox.avcapture;

import java.nio.ByteBuffer;

/**
 * A frame and its pixels.
 */
public class VideoFrame {
    private final int width;
    private final int height;
    private final int rotation;
    private final Buffer buffer;

    public interface Buffer {
    }

    /**
     * Pixels in memory, as an image reader gives them: pixelStride bytes a pixel, each row
     * followed by rowPadding bytes. The data is array-backed.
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

    public Buffer getBuffer() {
        return buffer;
    }
}
