// Stands in for WebRTC's Java API class org.webrtc.VideoFrame (buffers are plain Java objects).
package org.webrtc;

import android.graphics.Matrix;

import java.nio.ByteBuffer;

/**
 * A video frame: a buffer, its rotation in degrees and a timestamp in nanoseconds.
 */
public class VideoFrame {

    /** Pixel data of a frame. */
    public interface Buffer extends RefCounted {
        int getWidth();

        int getHeight();

        /** Returns an I420 copy or view of this buffer, or null when it cannot be converted. */
        I420Buffer toI420();

        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
    }

    /** Planar YUV 4:2:0 data. */
    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    /** An OpenGL texture with a transform matrix. */
    public interface TextureBuffer extends Buffer {
        enum Type {
            OES,
            RGB
        }

        Type getType();

        int getTextureId();

        Matrix getTransformMatrix();

        // The maker's additions: a texture processor may swap the texture in place.
        void setType(Type type);

        void setTextureId(int textureId);
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;
    private final boolean forCallback;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this(buffer, rotation, timestampNs, false);
    }

    /**
     * The maker's addition: a frame made only for the app's frame callback (an NV21 copy of a
     * captured frame), not for sending.
     */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs, boolean forCallback) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer not allowed to be null");
        }
        if (rotation % 90 != 0) {
            throw new IllegalArgumentException("rotation must be a multiple of 90");
        }
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
        this.forCallback = forCallback;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public boolean isForCallback() {
        return forCallback;
    }

    public int getRotatedWidth() {
        if (rotation % 180 == 0) {
            return buffer.getWidth();
        }
        return buffer.getHeight();
    }

    public int getRotatedHeight() {
        if (rotation % 180 == 0) {
            return buffer.getHeight();
        }
        return buffer.getWidth();
    }

    /**
     * Only release is here; the public class also has retain, and both pass to the buffer.
     */
    public void release() {
        buffer.release();
    }
}
