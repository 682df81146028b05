/*
 * Draws video on a SurfaceView and, for texture frames, first runs a beauty filter on the render
 * thread, then lets a local callback replace the texture before the base renderer draws it.
 * onFrame blocks its caller until that render-thread work finishes, using a wait/notify handshake.
 * I420 frames from renderFrame are instead passed to a remote callback on the render thread. The
 * surface callbacks store the surface size and clear two flags, so the next frame replays
 * processor setup and the created/changed callbacks on the render thread.
 */
package com.qiniu.droid.rtc.renderer.video;

import android.content.Context;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.qiniu.droid.beauty.BeautyProcessor;
import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNLocalVideoCallback;
import com.qiniu.droid.rtc.QNRemoteVideoCallback;
import com.qiniu.droid.rtc.utils.FeatureSupport;

import org.webrtc.Logging;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoRenderer;

public class RTCSurfaceView extends SurfaceViewRenderer {
    private static final String TAG = "RTCSurfaceView";

    private QNLocalVideoCallback mLocalVideoCallback;
    private QNRemoteVideoCallback mRemoteVideoCallback;
    /**
     * False means processor setup and the matching created or changed callback are still owed on
     * the render thread; the surface callbacks clear these flags and the frame handlers set them.
     */
    protected boolean mOnSurfaceCreatedCalled;
    protected boolean mOnSurfaceChangedCalled;
    protected int mSurfaceWidth;
    protected int mSurfaceHeight;

    private BeautyProcessor mBeautyProcessor;
    /**
     * One-shot handshake: the render task sets mWaitBeautyDone and notifies, then onFrame waits
     * for it and clears it for the next frame.
     */
    private Object mWaitBeautyDoneLock = new Object();
    private boolean mWaitBeautyDone;
    private boolean mBeautyEnabled = true;

    public RTCSurfaceView(Context context) {
        super(context);
    }

    public RTCSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void setLocalVideoCallback(QNLocalVideoCallback callback) {
        mLocalVideoCallback = callback;
        Logging.i(TAG, "setLocalVideoCallback");
    }

    public synchronized void setRemoteVideoCallback(QNRemoteVideoCallback callback) {
        mRemoteVideoCallback = callback;
        Logging.i(TAG, "setRemoteVideoCallback");
    }

    /**
     * The processor is built only when FeatureSupport reports support; otherwise the setting is
     * ignored and onFrame draws frames unchanged. The first call creates the processor, and later
     * calls update it in place.
     */
    public void setBeauty(QNBeautySetting beautySetting) {
        if (FeatureSupport.checkSupported(true)) {
            if (mBeautyProcessor == null) {
                mBeautyProcessor = new BeautyProcessor(getContext().getApplicationContext(), beautySetting);
            } else {
                mBeautyProcessor.updateSetting(beautySetting);
            }
        }
    }

    public void setBeautyEnabled(boolean enable) {
        mBeautyEnabled = enable;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        super.surfaceCreated(surfaceHolder);
        mOnSurfaceCreatedCalled = false;
        Logging.i(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        super.surfaceChanged(surfaceHolder, format, width, height);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        // Clearing the flag makes the next frame push this new size to the processor and callback.
        mOnSurfaceChangedCalled = false;
        Logging.i(TAG, "surfaceChanged: w = " + width + ", h = " + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The field is cleared before release is posted, so later onFrame calls skip beauty.
        // Release then runs on the render thread, where processing also runs.
        final BeautyProcessor beautyProcessor = mBeautyProcessor;
        if (beautyProcessor != null) {
            mBeautyProcessor = null;
            postToRenderThread(new Runnable() {
                @Override
                public void run() {
                    beautyProcessor.release();
                }
            });
        }
        synchronized (RTCSurfaceView.this) {
            if (mLocalVideoCallback != null) {
                mLocalVideoCallback.onSurfaceDestroyed();
            }
            if (mRemoteVideoCallback != null) {
                mRemoteVideoCallback.onSurfaceDestroyed();
            }
        }
        super.surfaceDestroyed(surfaceHolder);
        // A recreated surface then triggers the created and changed callbacks again.
        mOnSurfaceCreatedCalled = false;
        mOnSurfaceChangedCalled = false;
        Logging.i(TAG, "surfaceDestroyed");
    }

    @Override
    public void onFrame(final VideoFrame frame) {
        // Only texture buffers are processed; other buffers go straight to the base renderer.
        boolean isTexture = frame.getBuffer() instanceof VideoFrame.TextureBuffer;
        // This local copy keeps the task's processor fixed even if surfaceDestroyed clears the
        // field meanwhile.
        final BeautyProcessor beautyProcessor = mBeautyProcessor;
        if (beautyProcessor != null && mBeautyEnabled && isTexture) {
            postToRenderThread(new Runnable() {
                @Override
                public void run() {
                    if (!mOnSurfaceCreatedCalled) {
                        mOnSurfaceCreatedCalled = true;
                        beautyProcessor.initialize();
                        // The returned error is discarded; the call only clears OpenGL's pending
                        // error flag.
                        GLES20.glGetError();
                        synchronized (RTCSurfaceView.this) {
                            if (mLocalVideoCallback != null) {
                                mLocalVideoCallback.onSurfaceCreated();
                            }
                        }
                    }
                    if (!mOnSurfaceChangedCalled) {
                        mOnSurfaceChangedCalled = true;
                        beautyProcessor.setSurfaceSize(mSurfaceWidth, mSurfaceHeight);
                        GLES20.glGetError();
                        synchronized (RTCSurfaceView.this) {
                            if (mLocalVideoCallback != null) {
                                mLocalVideoCallback.onSurfaceChanged(mSurfaceWidth, mSurfaceHeight);
                            }
                        }
                    }
                    // The texture id may change twice: first to the processor's output, then to
                    // whatever the local callback returns. The buffer is rewritten in place as
                    // RGB, so the base class draws the final texture.
                    VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) frame.getBuffer();
                    int width = buffer.getWidth();
                    int height = buffer.getHeight();
                    int textureId = buffer.getTextureId();
                    long timestamp = frame.getTimestampNs();
                    textureId = beautyProcessor.process(textureId, width, height);
                    // Rebinding framebuffer 0 makes later drawing on this thread target the window
                    // surface rather than whatever framebuffer processing left bound.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    GLES20.glGetError();
                    VideoFrame.TextureBuffer.Type type = VideoFrame.TextureBuffer.Type.RGB;
                    synchronized (RTCSurfaceView.this) {
                        if (mLocalVideoCallback != null) {
                            textureId = mLocalVideoCallback.onRenderingFrame(textureId, width, height, type, timestamp);
                        }
                    }
                    buffer.setTextureId(textureId);
                    buffer.setType(type);
                    synchronized (mWaitBeautyDoneLock) {
                        mWaitBeautyDone = true;
                        mWaitBeautyDoneLock.notify();
                    }
                }
            });
            // Block until the render thread has replaced the frame's texture with the processed one
            synchronized (mWaitBeautyDoneLock) {
                try {
                    // The loop also covers the case where the task finished before wait was
                    // reached, because the flag is set before notify.
                    while (!mWaitBeautyDone) {
                        mWaitBeautyDoneLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mWaitBeautyDone = false;
            }
        }
        // Once the handshake has finished, this draws the rewritten buffer; without beauty the
        // frame is drawn unchanged.
        super.onFrame(frame);
    }

    @Override
    public void renderFrame(final VideoRenderer.I420Frame frame) {
        // The created and changed callbacks are replayed only while a remote callback is set, and
        // they share their flags with the local path.
        postToRenderThread(new Runnable() {
            @Override
            public void run() {
                synchronized (RTCSurfaceView.this) {
                    if (mRemoteVideoCallback != null) {
                        if (!mOnSurfaceCreatedCalled) {
                            mOnSurfaceCreatedCalled = true;
                            mRemoteVideoCallback.onSurfaceCreated();
                        }
                        if (!mOnSurfaceChangedCalled) {
                            mOnSurfaceChangedCalled = true;
                            mRemoteVideoCallback.onSurfaceChanged(mSurfaceWidth, mSurfaceHeight);
                        }
                        mRemoteVideoCallback.onRenderingFrame(frame);
                    }
                }
            }
        });
        // The base class is called right away without waiting for the posted task, so the callback
        // and the drawing are not ordered here.
        super.renderFrame(frame);
    }
}
