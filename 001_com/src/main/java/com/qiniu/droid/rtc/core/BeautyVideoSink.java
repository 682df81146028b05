/*
 * Takes texture frames from capture and replaces each frame's texture with an RGB texture drawn
 * into a private framebuffer. When a beauty engine exists, the native filter renders the camera
 * texture into that framebuffer. Otherwise the texture is copied there unchanged through the
 * WebRTC frame drawer. In both paths an optional watermark is drawn on top, then the frame's
 * buffer is rewritten in place. setBeautySetting only stores the setting and raises a flag, and
 * onFrame pushes the values to the native filter on the frame thread, where it also issues its GL
 * calls.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.beauty.BeautyEngine;
import com.qiniu.droid.beauty.BeautyLibraryLoader;
import com.qiniu.droid.beauty.JNIControl;
import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.util.RtcLog;

import org.webrtc.GlRectDrawer;
import org.webrtc.GlTextureFrameBuffer;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.VideoSink;
import org.webrtc.YuvConverter;

public final class BeautyVideoSink implements VideoSink {
    public final Context context;
    /**
     * When true, onFrame leaves every frame untouched.
     */
    public boolean disabled = false;

    /**
     * Offscreen RGBA target that both paths draw into; its texture becomes the frame's output and
     * is drawn over again by the next frame.
     */
    public final GlTextureFrameBuffer frameBuffer = new GlTextureFrameBuffer(GLES20.GL_RGBA);
    /**
     * Size the framebuffer was last allocated for; a mismatch with the incoming frame triggers
     * reallocation.
     */
    public int frameWidth;
    public int frameHeight;

    private QNBeautySetting beautySetting;
    /**
     * Set by setBeautySetting and cleared by onFrame once the values have been pushed to the
     * native filter.
     */
    private volatile boolean settingChanged = false;

    public final WaterMarkRenderer frameMonitor = new WaterMarkRenderer();
    public final VideoFrameDrawer frameDrawer = new VideoFrameDrawer();
    public final GlRectDrawer rectDrawer = new GlRectDrawer();
    public final YuvConverter yuvConverter = new YuvConverter();
    public volatile BeautyEngine beautyFilter;
    /**
     * Whether the filter's surface setup has run; it runs once, on the frame thread, for the first
     * frame after the filter appears.
     */
    private boolean beautyFilterStarted = false;

    public BeautyVideoSink(Context context) {
        this.context = context;
    }

    /**
     * A null or disabled setting still marks a change, so if a filter already exists the next
     * frame sets all three strengths to zero.
     */
    public final void setBeautySetting(QNBeautySetting setting) {
        RtcLog.debug("setBeautySetting()");

        this.beautySetting = setting;
        // The filter is made when beauty is first enabled and the vendor library is there; the GL
        // side of it is set up on the next frame, on the frame thread.
        if (beautyFilter == null && setting != null && setting.isEnabled() && BeautyLibraryLoader.available) {
            beautyFilter = new BeautyEngine();
        }
        this.settingChanged = true;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (disabled) {
            return;
        }

        // Only GPU texture buffers are handled; any other buffer passes through unchanged.
        if (!(frame.getBuffer() instanceof VideoFrame.TextureBuffer)) {
            return;
        }

        VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) frame.getBuffer();
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        int textureId = buffer.getTextureId();

        if (beautyFilter != null) {
            if (!beautyFilterStarted) {
                beautyFilterStarted = true;
                beautyFilter.onSurfaceCreated(context, 2, 0);
                // Forces the resize below, so the filter surface gets the frame size.
                this.frameWidth = 0;
            }
            if (settingChanged) {
                settingChanged = false;

                QNBeautySetting beautySetting = this.beautySetting;

                // These zeros are what get sent when the setting is missing or disabled.
                float beauty = 0;
                float beautyWhite = 0;
                float beautyRuddiness = 0;
                if (beautySetting != null && beautySetting.isEnabled()) {
                    float whiten = beautySetting.getWhiten();
                    // Whiten is capped at 1 and halved, so 1.6 becomes 1.0 and is sent as 0.5;
                    // redden is passed through without limits.
                    if (whiten > 1.0f) {
                        whiten = 1.0f;
                    }
                    beautyWhite = whiten / 2.0f;
                    beautyRuddiness = beautySetting.getRedden();

                    float smoothLevel = beautySetting.getSmoothLevel();
                    // Smoothing has a floor of 0.01, so a level of 0 is sent as 0.01.
                    if (smoothLevel < 0.01f) {
                        smoothLevel = 0.01f;
                    }
                    beauty = smoothLevel;
                }

                JNIControl.setWhiten(beautyWhite);
                JNIControl.setRedden(beautyRuddiness);
                JNIControl.setBeautify(beauty);
            }

            // Runs for the first frame after setup, because frameWidth was zeroed, and on any size
            // change such as 640x480 to 1280x720. The framebuffer is reallocated and the filter
            // gets the new size before its output texture is read back.
            if (this.frameWidth != width || this.frameHeight != height) {
                this.frameWidth = width;
                this.frameHeight = height;
                this.frameBuffer.setSize(this.frameWidth, this.frameHeight);

                JNIControl.onSurfaceChanged(this.frameWidth, this.frameHeight);
                beautyFilter.outputTexture = JNIControl.getOutputTexture();
                JNIControl.setCurrentDirection(1);

                RtcLog.debug("texture for beauty " + this.frameBuffer.getTextureId());
            }

            int frameBufferTexture = this.frameBuffer.getTextureId();
            // The texture id stays zero until setSize has allocated it; while it is zero the frame
            // is left as it came.
            if (frameBufferTexture != 0) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffer.getFrameBufferId());
                JNIControl.setSurfaceTextureID(textureId);
                // Draws the filtered camera texture into the framebuffer bound just above.
                JNIControl.processThrough(0, width, height, width, height, frameBufferTexture);

                // The watermark goes into the same bound framebuffer, on top of the filtered
                // image.
                if (frameMonitor.isWaterMarkValid()) {
                    frameMonitor.draw(frame.getRotatedWidth(), frame.getRotatedHeight(), frame.getRotation(), buffer.getTransformMatrix());
                }

                // Unbinding restores the default target; glGetError reads and discards any error
                // left by the drawing, so later GL error checks do not see it.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glGetError();

                // The frame is rewritten in place, so later sinks get the framebuffer texture as
                // RGB instead of the camera's texture.
                buffer.setType(VideoFrame.TextureBuffer.Type.RGB);
                buffer.setTextureId(frameBufferTexture);
            }
        } else {
            if (frameWidth != width || frameHeight != height) {
                frameWidth = width;
                frameHeight = height;
                frameBuffer.setSize(frameWidth, frameHeight);
            }

            int frameBufferTexture = this.frameBuffer.getTextureId();
            if (frameBufferTexture != 0) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffer.getFrameBufferId());
                // Wraps the camera texture as OES with an identity matrix and rotation 0, so the
                // frame drawer copies it into the framebuffer without applying the buffer's own
                // transform.
                TextureBufferImpl bufferImpl = new TextureBufferImpl(frameWidth,
                        frameHeight,
                        VideoFrame.TextureBuffer.Type.OES,
                        buffer.getTextureId(),
                        new Matrix(),
                        new Handler(Looper.myLooper()),
                        yuvConverter,
                        null);
                frameDrawer.drawFrame(new VideoFrame(bufferImpl, 0, frame.getTimestampNs()), rectDrawer);

                if (frameMonitor.isWaterMarkValid()) {
                    frameMonitor.draw(frame.getRotatedWidth(), frame.getRotatedHeight(), frame.getRotation(), buffer.getTransformMatrix());
                }

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glGetError();

                buffer.setType(VideoFrame.TextureBuffer.Type.RGB);
                buffer.setTextureId(frameBufferTexture);
            }
        }
    }
}
