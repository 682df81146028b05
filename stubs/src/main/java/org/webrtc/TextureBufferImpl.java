// Stands in for WebRTC's Java API class org.webrtc.TextureBufferImpl.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

/**
 * A texture frame buffer: texture id, type, transform matrix, and the handler and converter that
 * toI420 uses.
 */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private Type type;
    private int id;
    private final Matrix transformMatrix;
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;
    private final RefCountDelegate refCount;

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
                             Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
        this.refCount = new RefCountDelegate(releaseCallback);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public int getTextureId() {
        return id;
    }

    @Override
    public void setTextureId(int textureId) {
        this.id = textureId;
    }

    @Override
    public Matrix getTransformMatrix() {
        return transformMatrix;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** Converts on the toI420 handler's thread, waiting for it. */
    @Override
    public VideoFrame.I420Buffer toI420() {
        return ThreadUtils.invokeAtFrontUninterruptibly(toI420Handler, () -> yuvConverter.convert(this));
    }

    @Override
    public void retain() {
        refCount.retain();
    }

    @Override
    public void release() {
        refCount.release();
    }

    /** Same texture, with the crop folded into the transform matrix; holds a reference to this. */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                          int scaleWidth, int scaleHeight) {
        final Matrix cropMatrix = new Matrix(transformMatrix);
        // cropY counts from the top row here; the public class translates by height minus cropY
        // minus cropHeight instead, since GL rows run bottom up (height 480, cropY 0, cropHeight
        // 240 gives 240).
        cropMatrix.preTranslate(cropX / (float) width, cropY / (float) height);
        cropMatrix.preScale(cropWidth / (float) width, cropHeight / (float) height);
        retain();
        return new TextureBufferImpl(scaleWidth, scaleHeight, type, id, cropMatrix, toI420Handler,
                yuvConverter, this::release);
    }
}
