/*
 * Serves a still image as a stream of GPU texture frames, for use in place of live video. Every
 * state change is posted to one handler, so the GL upload, the texture buffer and the ticks all
 * run on that handler's thread. updateFrame tracks the live frame size and re-uploads the image
 * when it changes. A self-reposting ticker wraps the uploaded texture in a frame with a rising
 * timestamp and hands it to the observer.
 */
package com.qiniu.droid.rtc.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.util.GlUtils;
import com.qiniu.droid.rtc.util.RtcLog;
import com.qiniu.droid.rtc.util.SystemUtils;

import java.nio.ByteBuffer;

import org.webrtc.GlUtil;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

/**
 * It will upload replace image to gpu, then serve it.
 */

public final class ImageReplacer {
    Handler handler;
    YuvConverter yuvConverter = new YuvConverter();
    ReplaceState state = new ReplaceState();
    private FrameTicker ticker = new FrameTicker();

    VideoFrame.TextureBuffer textureBuffer;

    QNImage image;
    ReplaceImageObserver observer;

    int textureId;

    /**
     * Both the timestamp step and the repost delay; the delay is this divided by 1,000,000, so 100
     * ms here.
     */
    long frameIntervalNs = 100000000; // 100ms, 10FPS

    public ImageReplacer(Handler handler) {
        this.handler = handler;
    }

    public final void setObserver(ReplaceImageObserver observer) {
        handler.post(() -> {
            RtcLog.info("setReplaceImageObserver");
            this.observer = observer;
        });
    }

    public final void setReplaceImage(QNImage image) {
        handler.post(() -> {
            RtcLog.info("setReplaceImage " + image);
            this.image = image;
        });
        // Done on the caller's thread right away, while the image assignment above is still
        // queued; clearing the image stops the ticks.
        if (image == null) {
            handler.removeCallbacks(ticker);
        } else {
            // Posted after the assignment, so the handler's FIFO order lets the upload see the new
            // image.
            handler.post(ImageReplacer.this::uploadImage);
            // A ticker already pending is dropped first, so a second image does not double the
            // frame rate.
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, frameIntervalNs / 1000000L);
        }
    }

    /**
     * Replaced frames follow the capture frame rate; a non-positive rate keeps the current one.
     */
    public final void setFrameRate(int fps) {
        if (fps <= 0) {
            return;
        }
        // Integer division: 30 fps gives 33,333,333 ns, and the ticker waits 33 ms.
        handler.post(() -> frameIntervalNs = 1000000000L / fps);
    }

    /**
     * Takes the size of the live video, so the image is served at the size the camera delivers.
     * A new size re-uploads the image and makes the next tick build a new texture buffer.
     */
    public final void updateFrame(VideoFrame frame) {
        final int width = frame.getRotatedWidth();
        final int height = frame.getRotatedHeight();
        handler.post(() -> {
            // An unchanged size returns early, so steady video does not re-upload the image each
            // frame.
            if (state.width == width && state.height == height) {
                return;
            }
            state.width = width;
            state.height = height;
            state.dirty = true;
            if (image != null) {
                uploadImage();
            }
        });
    }

    /**
     * Stops the ticks and frees the GL objects. Must run on the handler's thread, which holds the
     * GL context.
     */
    public final void release() {
        handler.removeCallbacks(ticker);
        observer = null;
        image = null;
        if (textureBuffer != null) {
            textureBuffer.release();
            textureBuffer = null;
        }
        // A texture id of zero means none has been created yet.
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        yuvConverter.release();
    }

    final class FrameTicker implements Runnable {
        @Override
        public final void run() {
            if (observer != null && image != null) {
                if (textureBuffer == null || state.dirty) {
                    RtcLog.info("texture buffer resolution " + state.width + "x" + state.height);
                    if (textureBuffer != null) {
                        textureBuffer.release();
                        state.dirty = false;
                    }
                    // Flips the image vertically about the centre: y becomes 1 - y, so 0 maps to
                    // 1. This matches the bitmap rows, which are uploaded top row first.
                    Matrix transform = new Matrix();
                    transform.preTranslate(0.5f, 0.5f);
                    transform.preScale(1f, -1f);
                    transform.preTranslate(-0.5f, -0.5f);
                    // The ticker runs on the handler's thread, so this looper is the one that
                    // holds the GL context the texture belongs to.
                    textureBuffer = new TextureBufferImpl(state.width, state.height, VideoFrame.TextureBuffer.Type.RGB, textureId,
                            transform, new Handler(Looper.myLooper()), yuvConverter, null);
                }
                // Timestamps start at zero and grow by one interval per served frame, so at 10 fps
                // the first frame is stamped 100,000,000 ns.
                state.timestamp += frameIntervalNs;
                VideoFrame videoFrame = new VideoFrame(textureBuffer, 0, state.timestamp);
                observer.onFrame(videoFrame);
            }
            // Reposts even when no frame was served, so a later observer or image starts receiving
            // frames without a new schedule.
            handler.postDelayed(this, frameIntervalNs / 1000000L);
        }
    }

    private void uploadImage() {
        if (textureId <= 0) {
            this.textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        }
        Bitmap bitmap = this.image.getImageBitmap(state.width, state.height);
        ByteBuffer buffer = SystemUtils.bitmapToBuffer(bitmap);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(),
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GlUtils.checkGlError("upload image");
        // glTexImage2D has copied the pixels into the texture, so the bitmap can be freed here.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        RtcLog.info("texture " + textureId + " with resolution " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }


    /**
     * Read and written only on the handler's thread; dirty marks a size change that the next tick
     * turns into a new texture buffer.
     */
    final class ReplaceState {
        long timestamp;
        int width;
        int height;
        boolean dirty;
    }

    public interface ReplaceImageObserver {
        void onFrame(VideoFrame videoFrame);
    }

}
