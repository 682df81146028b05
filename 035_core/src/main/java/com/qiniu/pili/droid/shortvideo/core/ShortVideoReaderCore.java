/*
 * Reads a video file one frame at a time and hands each frame to a listener as a GL texture.
 * startRead queues the setup, which finds a track whose MIME type starts with "video/" and decodes
 * it into a SurfaceTexture over a new GL texture. Each frame is drawn on the task queue and
 * reported through onDrawFrame, and only then is the blocked decoder callback released through
 * frameLock and frameReady. End of stream, a decoder error and cancelRead each release the
 * decoder, surface and texture from the queue, clear running and notify the listener.
 */
package com.qiniu.pili.droid.shortvideo.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import com.qiniu.droid.shortvideo.j.TaskExecutor;
import com.qiniu.droid.shortvideo.p.VideoDecoderCompat;
import com.qiniu.droid.shortvideo.t.GlUtils;
import com.qiniu.droid.shortvideo.t.Logger;
import com.qiniu.droid.shortvideo.t.MediaTrackUtils;
import com.qiniu.droid.shortvideo.t.DeviceInfo;
import com.qiniu.pili.droid.shortvideo.PLVideoReadListener;
import com.qiniu.droid.shortvideo.p.VideoDecoder;

import java.io.IOException;

/**
 * The core class for reading video.
 *
 */
public class ShortVideoReaderCore {

    private final String TAG = "ShortVideoReaderCore";

    /**
     * Every GL call in this class (texture creation, updateTexImage, texture deletion) is made
     * from a task queued here.
     */
    private final TaskExecutor taskQueue;

    private VideoDecoder decoder;
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    private PLVideoReadListener listener;

    private String sourcePath;

    private int textureId;
    private int rotation;

    /**
     * Handshake guarded by frameLock: the frame-available task sets it after drawing, and the
     * decoder callback waits for it and then clears it.
     */
    private boolean frameReady;
    private final Object frameLock = new Object();

    /**
     * Set from the queued start of a read until it finishes, fails or is canceled; startRead
     * ignores requests while it is set, and cancelRead does nothing while it is clear.
     */
    private volatile boolean running;
    /**
     * Set by cancelRead so decoder callbacks stop the decoder and any frame wait exits; cleared on
     * the queue only after release.
     */
    private volatile boolean canceled;

    public ShortVideoReaderCore(Context context) {
        Logger.READER.info(TAG, "init +");
        EnvInitializer.init(context.getApplicationContext());
        frameReady = false;
        rotation = 0;
        taskQueue = new TaskExecutor();
        taskQueue.init(null, true);
        taskQueue.start();
        Logger.READER.info(TAG, "init -");
    }

    private void startDecode() {
        MediaExtractor extractor = new MediaExtractor();
        try {
            // On failure the extractor is released and running is cleared, so a later startRead
            // can begin a new read.
            extractor.setDataSource(sourcePath);
        } catch (IOException e) {
            Logger.READER.error(TAG, "file video setDataSource failed: " + e.getMessage());
            extractor.release();
            running = false;
            if (listener != null) {
                listener.onError(0);
            }
            return;
        }

        int trackIndex = MediaTrackUtils.findTrackIndex(extractor, "video/");
        if (trackIndex < 0) {
            Logger.READER.error(TAG, "cannot find video in file!");
            extractor.release();
            running = false;
            listener.onError(13);
            return;
        }

        extractor.selectTrack(trackIndex);
        final MediaFormat mediaFormat = extractor.getTrackFormat(trackIndex);

        // Reset first, so a file without a rotation-degrees key does not inherit the previous
        // read's rotation.
        rotation = 0;
        if (mediaFormat.containsKey("rotation-degrees")) {
            rotation = mediaFormat.getInteger("rotation-degrees");
        }

        // A frame drawn just as a read was canceled is never waited for; a new read starts without it.
        frameReady = false;
        textureId = GlUtils.createTexture();
        surfaceTexture = new SurfaceTexture(textureId);

        final int width = mediaFormat.getInteger("width");
        final int height = mediaFormat.getInteger("height");
        // The track's width and height size the texture buffers and are also the values reported
        // by onDrawFrame.
        surfaceTexture.setDefaultBufferSize(width, height);
        surfaceTexture.setOnFrameAvailableListener(texture -> taskQueue.post(() -> {
            // A frame of a texture that is no longer the current one (the last frame of a canceled
            // read) is neither drawn nor reported.
            if (texture != surfaceTexture) {
                return;
            }
            // updateTexImage latches the newest frame into textureId; the timestamp and 16-value
            // transform matrix are read after it so they describe that frame.
            surfaceTexture.updateTexImage();
            long timestamp = texture.getTimestamp();
            float[] matrix = new float[16];
            texture.getTransformMatrix(matrix);
            if (listener != null) {
                listener.onDrawFrame(textureId, width, height, rotation, timestamp, matrix);
            }
            // Set only after the listener returns, so the decoder cannot go on to the next frame
            // while the listener still uses the texture.
            synchronized (frameLock) {
                frameReady = true;
                frameLock.notify();
            }
        }));

        surface = new Surface(surfaceTexture);

        // VideoDecoderCompat is used on Android M and later unless the device is listed; otherwise
        // VideoDecoder.
        if (isHardwareDecodeSupported()) {
            decoder = new VideoDecoderCompat(extractor, mediaFormat, true);
        } else {
            decoder = new VideoDecoder(extractor, mediaFormat, true);
        }

        decoder.setFilePath(sourcePath);
        decoder.setSurface(surface);
        decoder.setFrameListener((buffer, index, timeUs, durationUs, eos) -> {
            // After a cancel, each later callback stops the decoder from within the callback and
            // skips the frame.
            if (canceled) {
                decoder.stop(false);
                return;
            }
            if (eos) {
                Logger.READER.info(TAG, "received eos frame, mark video encoder to stop.");
                // Finishing is queued rather than run here, so release and the texture deletion
                // happen from the task queue.
                taskQueue.submit(ShortVideoReaderCore.this::finishRead);
            } else {
                // block the decoder until the frame has been drawn
                synchronized (frameLock) {
                    // The loop repeats the wait until a frame is drawn or a cancel arrives.
                    // frameReady is cleared afterwards, even on cancel, so the next frame waits
                    // for its own draw.
                    while (!frameReady && !canceled) {
                        try {
                            frameLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    frameReady = false;
                }
            }
        });
        // Errors are queued in the same way, so the release in stopWithError runs from the task
        // queue.
        decoder.setErrorListener(errCode -> taskQueue.submit(() -> stopWithError(errCode)));
        decoder.start();
        if (listener != null) {
            listener.onStart();
        }
    }

    private void finishRead() {
        Logger.READER.info(TAG, "finish +");
        // Resources are released before running is cleared and the listener is told.
        release();
        running = false;
        listener.onFinish();
        Logger.READER.info(TAG, "finish -");
    }

    private void stopWithError(int error) {
        Logger.READER.error(TAG, "exceptionalStop + " + error);
        release();
        running = false;
        listener.onError(error);
        Logger.READER.error(TAG, "exceptionalStop - " + error);
    }

    private void release() {
        Logger.READER.info(TAG, "release +");
        // Each resource is nulled or zeroed after release, so a second call, such as a cancel
        // after a finish, does nothing.
        if (decoder != null) {
            decoder.stop(true);
            decoder = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        Logger.READER.info(TAG, "release -");
    }

    private boolean isHardwareDecodeSupported() {
        // Android versions below M always use the VideoDecoder path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        String device = DeviceInfo.getDeviceName();
        return !isDeviceListed(device);
    }

    private boolean isDeviceListed(String device) {
        // An exact, case-sensitive match on the device name; with an empty list, every device on M
        // or later takes the VideoDecoderCompat path.
        for (String name : UnsupportedDeviceList.DEVICES) {
            if (name.equals(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * start to read video file
     *
     * @param sourcePath the video source file path
     * @param listener   the listener to receive read message
     */
    public synchronized void startRead(String sourcePath, PLVideoReadListener listener) {
        Logger.READER.info(TAG, "startRead +");
        // The listener is replaced even while a read is running, so that read's later callbacks go
        // to the new listener; the new path is then ignored.
        taskQueue.post(() -> {
            ShortVideoReaderCore.this.listener = listener;
            if (running) {
                return;
            }
            running = true;
            ShortVideoReaderCore.this.sourcePath = sourcePath;
            startDecode();
        });
        Logger.READER.info(TAG, "startRead -");
    }

    /**
     * cancel current read action
     */
    public synchronized void cancelRead() {
        Logger.READER.info(TAG, "cancelRead +");
        // Checked on the caller's thread, not on the queue.
        if (!running) {
            return;
        }
        canceled = true;
        // Wakes a decoder waiting for a frame that will not be drawn, so that release can stop it.
        synchronized (frameLock) {
            frameLock.notify();
        }
        // canceled stays set until release has stopped the decoder, so callbacks that arrive
        // during release still exit early.
        taskQueue.post(() -> {
            release();
            canceled = false;
            running = false;
            listener.onCancel();
        });
        Logger.READER.info(TAG, "cancelRead -");
    }
}
