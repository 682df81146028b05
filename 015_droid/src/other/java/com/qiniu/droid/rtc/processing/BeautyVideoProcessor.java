/*
 * A VideoSink that runs camera texture frames through an optional beauty engine into an RGBA
 * framebuffer texture and passes frames to a user capture callback. startProcessing creates and
 * initializes the engine when built-in beauty is enabled, then reports capture start.
 * stopProcessing reports the stop and releases the engine and framebuffer. onFrame sends NV21
 * callback frames to onPreviewFrame and texture frames to processFrame, which changes the frame's
 * buffer in place to point at the processed texture. Beauty settings are applied lazily on the
 * frame thread, and all access to the callback holds lock.
 */
package com.qiniu.droid.rtc.processing;

import android.content.Context;
import android.opengl.GLES20;
import android.support.annotation.WorkerThread;

import com.qiniu.droid.beauty.BeautyEngine;
import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCaptureVideoCallback;
import com.qiniu.droid.rtc.QNFourCC;
import com.qiniu.droid.rtc.util.AndroidUtils;
import com.qiniu.droid.rtc.util.BeautyConfig;

import org.webrtc.GlTextureFrameBuffer;
import org.webrtc.Logging;
import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class BeautyVideoProcessor implements VideoSink {
    private static final String TAG = "RTCVideoProcessor";

    private final Context context;
    /**
     * Once set, onFrame drops every frame, and nothing clears it again.
     */
    private boolean disposed = false;

    private final Object lock = new Object();
    private QNCaptureVideoCallback captureCallback;

    private BeautyEngine beautyEngine;
    private QNBeautySetting beautySetting;
    /**
     * Volatile because setBeautySetting may run on any thread, while the flag is read and cleared
     * on the frame thread.
     */
    private volatile boolean beautySettingChanged = false;

    /**
     * Size the framebuffer was last set to. stopProcessing sets both to zero, so the next frame
     * forces a resize.
     */
    private int frameWidth;
    private int frameHeight;
    private GlTextureFrameBuffer frameBuffer;

    public BeautyVideoProcessor(Context context) {
        this.context = context;
        this.frameBuffer = new GlTextureFrameBuffer(GLES20.GL_RGBA);
    }

    public void setBeautySetting(QNBeautySetting beautySetting) {
        Logging.d(TAG, "setBeautySetting()");
        this.beautySetting = beautySetting;
        this.beautySettingChanged = true;
    }

    public void startProcessing() {
        if (BeautyConfig.isBuiltInBeautyEnabled(true)) {
            Logging.i(TAG, "using the built-in fb");

            this.beautyEngine = new BeautyEngine();
        }

        // Also runs for an engine kept from an earlier session, since stopProcessing releases the
        // engine but does not clear the field. Release before init resets any earlier state.
        if (this.beautyEngine != null) {
            this.beautyEngine.release();

            this.beautyEngine.init(context.getApplicationContext(), AndroidUtils.getBeautyOption(this.context), 0);

            // Flips horizontally unless AndroidUtils.isFlipDisabled says otherwise.
            this.beautyEngine.setFlipHorizontal(!AndroidUtils.isFlipDisabled(context));

            // clean up the error.
            GLES20.glGetError();
        }

        synchronized (this.lock) {
            // Called under the lock so setCameraVideoCallback or dispose cannot replace the
            // callback during the call.
            if (this.captureCallback != null) {
                this.captureCallback.onCaptureStarted();
            }
        }
    }

    public void stopProcessing() {
        synchronized (this.lock) {
            if (this.captureCallback != null) {
                this.captureCallback.onCaptureStopped();
            }
        }

        if (this.beautyEngine != null) {
            this.beautyEngine.release();

            // Drains the GL error flag left after releasing the engine.
            GLES20.glGetError();
        }

        // Releasing and zeroing the size means the framebuffer is reallocated by setSize on the
        // first frame after a restart.
        this.frameBuffer.release();
        this.frameWidth = 0;
        this.frameHeight = 0;
    }

    public void setCameraVideoCallback(QNCaptureVideoCallback callback) {
        Logging.d(TAG, "setCameraVideoCallback()");

        synchronized (this.lock) {
            this.captureCallback = callback;
        }
    }

    public void dispose() {
        Logging.d(TAG, "dispose()");

        if (this.disposed) {
            return;
        }

        // Only the callback is cleared. The engine and framebuffer are released by stopProcessing,
        // not here.
        this.disposed = true;

        synchronized (this.lock) {
            this.captureCallback = null;
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (this.disposed) {
            return;
        }

        // Callback frames are cast to NV21Buffer and returned here, so they never reach the beauty
        // path.
        if (frame.isForCallback()) {
            synchronized (this.lock) {
                if (this.captureCallback != null) {
                    NV21Buffer buffer = (NV21Buffer) frame.getBuffer();
                    this.captureCallback.onPreviewFrame(buffer.getData(), buffer.getWidth(), buffer.getHeight(),
                            frame.getRotation(), QNFourCC.FOURCC_NV21, frame.getTimestampNs());
                }
            }

            return;
        }

        // Only texture frames can be processed on the GPU. Other buffer types pass through this
        // sink untouched.
        if (!(frame.getBuffer() instanceof VideoFrame.TextureBuffer)) {
            return;
        }

        // Skips processing when neither an engine nor a callback would use the result.
        if (this.beautyEngine == null && this.captureCallback == null) {
            return;
        }

        processFrame(frame);
    }

    @WorkerThread
    private void processFrame(VideoFrame frame) {
        VideoFrame.TextureBuffer texBuffer = (VideoFrame.TextureBuffer) frame.getBuffer();

        int frameWidth = texBuffer.getWidth();
        int frameHeight = texBuffer.getHeight();
        int frameTexId = texBuffer.getTextureId();
        long frameTs = frame.getTimestampNs();

        if (this.beautyEngine != null) {
            if (this.beautySettingChanged) {
                // The flag is cleared before applying, so a setting that arrives during the apply
                // is picked up on the next frame.
                this.beautySettingChanged = false;

                applyBeautySetting(this.beautySetting);
            }

            // Example: frames switching from 1280x720 to 720x1280 trigger a framebuffer resize and
            // an engine size update.
            if (this.frameWidth != frameWidth || this.frameHeight != frameHeight) {
                this.frameWidth = frameWidth;
                this.frameHeight = frameHeight;

                this.frameBuffer.setSize(this.frameWidth, this.frameHeight);

                // update the beauty engine with the new frame size
                this.beautyEngine.updateSize(this.context.getApplicationContext(),
                        this.frameWidth, this.frameHeight);

                Logging.d(TAG, "texture for beauty " + this.frameBuffer.getTextureId());
            }

            int fbId = this.frameBuffer.getTextureId();
            // A texture id of 0 means no framebuffer texture exists, so the frame keeps its camera
            // texture.
            if (fbId != 0) {
                this.beautyEngine.processTexture(frameTexId, frameWidth, frameHeight, fbId);

                // Rebinds the default framebuffer so later GL drawing on this thread does not
                // target the beauty texture. The error read after it clears the error flag.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glGetError();

                // Changes the incoming buffer itself, so every later consumer of this frame sees
                // the processed RGB texture instead of the camera texture.
                texBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
                texBuffer.setTextureId(fbId);
            }
        }

        // This first check runs without the lock and skips locking when no callback is set.
        if (this.captureCallback != null) {
            synchronized (this.lock) {
                // Checked again under the lock because setCameraVideoCallback or dispose can
                // clear the callback after the first check.
                if (this.captureCallback != null) {
                    this.captureCallback.onRenderingFrame(texBuffer, frameTs);
                }
            }
        }
    }

    @WorkerThread
    private void applyBeautySetting(QNBeautySetting setting) {
        float whiten = 0f;
        float redden = 0f;
        float smooth = 0f;

        // A null or disabled setting applies zero for all three values.
        if (setting != null && setting.isEnabled()) {
            whiten = setting.getWhiten();
            if (whiten > 1f) {
                whiten = 1f;
            }
            // Example: whiten 1.6 is capped to 1 and becomes 0.5, while 0.4 becomes 0.2. Redden
            // and beauty level are passed as given.
            whiten /= 2f;   // 美白值限制上限为 1 后减半

            redden = setting.getRedden();

            smooth = setting.getBeautyLevel();
        }

        this.beautyEngine.setWhiten(whiten);
        this.beautyEngine.setRedden(redden);
        this.beautyEngine.setBeautyLevel(smooth);
    }
}
