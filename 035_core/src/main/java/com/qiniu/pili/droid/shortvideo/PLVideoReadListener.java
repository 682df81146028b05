package com.qiniu.pili.droid.shortvideo;

/**
 * Receives what ShortVideoReaderCore reads from a video file, one texture frame at a time.
 */
public interface PLVideoReadListener {

    void onStart();

    /**
     * @param texture     the OES texture holding the frame
     * @param timestampNs the frame's timestamp from its SurfaceTexture
     * @param matrix      the SurfaceTexture's transform matrix
     */
    void onDrawFrame(int texture, int width, int height, int rotation, long timestampNs, float[] matrix);

    void onFinish();

    void onCancel();

    void onError(int code);
}
