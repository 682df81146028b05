/*
 * Delivers each video frame either as NV21 bytes or as an RGB texture, with its size, rotation and
 * a timestamp in nanoseconds. The texture path can also substitute its own texture.
 */
package com.qiniu.droid.rtc;

public interface QNVideoFrameListener {
    void onYUVFrameAvailable(byte[] data, QNVideoFrameType type, int width, int height, int rotation, long timestampNs);

    /**
     * The listener may change transformMatrix in place.
     *
     * @return the texture id to send on, the given one when the frame is left as is
     */
    int onTextureFrameAvailable(int textureId, QNVideoFrameType type, int width, int height, int rotation, long timestampNs, float[] transformMatrix);
}
