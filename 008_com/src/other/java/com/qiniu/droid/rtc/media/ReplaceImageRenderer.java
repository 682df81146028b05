/*
 * Turns a still image into a stream of video frames on the capture thread's handler.
 * setReplaceImage and setReplaceImageObserver post their changes to that handler, so all state is
 * read and written on one thread. While an image is set, FrameUpdateTask runs every
 * frameIntervalNs. Once per image it uploads the bitmap into a GL texture sized to frameState,
 * then wraps that texture in a vertically flipped TextureBuffer and sends VideoFrames with evenly
 * spaced timestamps to the observer.
 */
package com.qiniu.droid.rtc.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.BitmapBufferUtils;
import com.qiniu.droid.rtc.utils.ImageUploadUtils;
import com.qiniu.droid.rtc.utils.Logger;

import java.nio.ByteBuffer;

import org.webrtc.GlUtil;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

public final class ReplaceImageRenderer {
    FrameState frameState = new FrameState();
    YuvConverter yuvConverter = new YuvConverter();
    Handler frameHandler;
    /**
     * Used both as the timestamp step and, divided by 1,000,000, as the postDelayed delay in
     * milliseconds; 100,000,000 ns gives 100 ms.
     */
    long frameIntervalNs = 100000000L;// 100ms
    VideoFrame.TextureBuffer textureBuffer;
    ReplaceImageObserver observer;
    QNImage replaceImage;
    int textureId;
    /**
     * Set after a successful upload of the current image, so the task does not upload again for
     * each frame.
     */
    boolean imageUploaded;

    private FrameUpdateTask frameTask = new FrameUpdateTask();

    public ReplaceImageRenderer(Handler sourceHandler) {
        frameHandler = sourceHandler;
    }

    public final void setReplaceImageObserver(ReplaceImageObserver observer) {
        frameHandler.post(() -> {
            Logger.i("setReplaceImageObserver");
            this.observer = observer;
        });
    }

    public final void setReplaceImage(QNImage replaceImage) {
        frameHandler.post(() -> {
            Logger.i("setReplaceImage " + replaceImage);
            this.replaceImage = replaceImage;
            imageUploaded = false;
            // Removing the pending task first keeps only one update loop scheduled; a null image
            // leaves the loop stopped.
            frameHandler.removeCallbacks(frameTask);
            if (replaceImage != null) {
                frameHandler.postDelayed(frameTask, frameIntervalNs / 1000000L);
            }
        });
    }

    final static class FrameState {
        int width;
        int height;
        long timestampNs;
        boolean sizeChanged;
    }

    final class FrameUpdateTask implements Runnable {

        @Override
        public final void run() {
            // While width or height is 0, no frame is made, but the task still reschedules itself
            // below.
            if (frameState.width > 0 && frameState.height > 0) {
                if (!imageUploaded) {
                    // The texture id is reused across images, and a new texture is generated only
                    // when none exists.
                    if (textureId <= 0) {
                        textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
                    }

                    boolean uploadSuccess;
                    if (replaceImage == null) {
                        Logger.e("QNImage is null!");
                        uploadSuccess = false;
                    } else {
                        // The bitmap is requested at the frame size, and the texture takes the
                        // bitmap's own width and height.
                        Bitmap imageBitmap = replaceImage.getImageBitmap(frameState.width, frameState.height);

                        ByteBuffer byteBuffer = BitmapBufferUtils.toBuffer(imageBitmap);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, imageBitmap.getWidth(), imageBitmap.getHeight(),
                                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);

                        if (!imageBitmap.isRecycled()) {
                            imageBitmap.recycle();
                        }

                        Logger.i("texture " + textureId + " with resolution " + imageBitmap.getWidth() + "x" + imageBitmap.getHeight());

                        uploadSuccess = ImageUploadUtils.uploadImage("upload image");
                    }

                    // On failure, the error is reported to native and the observer, and the task
                    // returns without rescheduling, so frames stop until setReplaceImage is called
                    // again.
                    if (!uploadSuccess) {
                        String error = "Image parser failed";
                        Logger.e(error);
                        QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(25004, error));
                        if (observer != null) {
                            observer.onError(error);
                        }
                        return;
                    }

                    if (observer != null) {
                        observer.onImageReady();
                    }
                    imageUploaded = true;
                }

                if (observer != null && replaceImage != null) {
                    // A new buffer is built on first use or when the frame size changes;
                    // sizeChanged is cleared only when an older buffer was released.
                    if (textureBuffer == null || frameState.sizeChanged) {
                        Logger.i("texture buffer resolution " + frameState.width + "x" + frameState.height);

                        if (textureBuffer != null) {
                            textureBuffer.release();
                            frameState.sizeChanged = false;
                        }

                        // The pre-operations map texture coordinate y to 1 − y (0 becomes 1, 0.25
                        // becomes 0.75), flipping the bitmap's top-first rows against GL's
                        // bottom-left origin.
                        Matrix matrix = new Matrix();
                        matrix.preTranslate(0.5f, 0.5f);
                        matrix.preScale(1f, -1f);
                        matrix.preTranslate(-0.5f, -0.5f);
                        textureBuffer = new TextureBufferImpl(frameState.width, frameState.height, VideoFrame.TextureBuffer.Type.RGB, textureId,
                                matrix, new Handler(Looper.myLooper()), yuvConverter, null
                        );
                    }

                    // Each frame advances by exactly one interval from the previous one, so
                    // timestamps are evenly spaced and do not follow the wall clock.
                    frameState.timestampNs += frameIntervalNs;
                    VideoFrame videoFrame = new VideoFrame(textureBuffer, 0, frameState.timestampNs);
                    observer.onFrame(videoFrame);
                }
            }

            // Runs after frame output, and also when no size is known yet, keeping the loop alive
            // until setReplaceImage removes it.
            frameHandler.postDelayed(this, frameIntervalNs / 1000000L);
        }
    }

    public interface ReplaceImageObserver {

        void onImageReady();

        void onFrame(VideoFrame videoFrame);

        void onError(String error);
    }
}
