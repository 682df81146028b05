/*
 * A renderer view that can run each incoming frame through a BeautyProcessor before drawing it.
 * onFrame posts the beauty work to the render thread and blocks until that work finishes. The
 * surface callbacks clear two flags, so the next frame on the render thread re-runs reset and
 * initSize. The processed texture id and RGB type are written back into the frame before the base
 * renderer draws it.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.qiniu.droid.beauty.BeautyProcessor;
import com.qiniu.droid.rtc.util.FeatureSupport;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

/**
 * RTC SDK 使用者接口，视频流渲染 View
 */
public class QNSurfaceView extends SurfaceViewRenderer {
  private BeautyProcessor mBeautyProcessor;
  /**
   * The lock and flag hand off between the thread calling onFrame and the render thread doing the
   * beauty pass.
   */
  private Object mWaitBeautyDoneLock = new Object();
  private boolean mWaitBeautyDone;
  /**
   * False means the render thread must redo reset or initSize before processing the next frame.
   */
  private boolean mOnSurfaceCreatedCalled;
  private boolean mOnSurfaceChangedCalled;
  private int mSurfaceWidth;
  private int mSurfaceHeight;

  public QNSurfaceView(Context context) {
    super(context);
  }

  public QNSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * The processor is created with the first setting. Later calls only update it. Nothing happens
   * when beauty is unsupported.
   */
  void setBeauty(QNBeautySetting setting) {
    if (FeatureSupport.isBeautySupported(true)) {
      if (mBeautyProcessor == null) {
        mBeautyProcessor = new BeautyProcessor(getContext().getApplicationContext(), setting);
      } else {
        mBeautyProcessor.updateSetting(setting);
      }
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
    super.surfaceCreated(surfaceHolder);
    // Clearing this forces the filter to be rebuilt on the new surface's GL context.
    mOnSurfaceCreatedCalled = false;
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    super.surfaceChanged(surfaceHolder, format, width, height);
    // Stored here and read later on the render thread by initSize.
    mSurfaceWidth = width;
    mSurfaceHeight = height;
    mOnSurfaceChangedCalled = false;
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    super.surfaceDestroyed(surfaceHolder);
    // Both flags are cleared so a later surface triggers full re-initialisation.
    if (mBeautyProcessor != null) {
      mBeautyProcessor.release();
      mOnSurfaceCreatedCalled = false;
      mOnSurfaceChangedCalled = false;
    }
  }

  /**
   * Blocks the caller until the render thread has swapped in the processed texture, so
   * super.onFrame draws the beauty output.
   */
  @Override
  public void onFrame(final VideoFrame frame) {
    if (mBeautyProcessor != null) {
      postToRenderThread(new Runnable() {
        @Override
        public void run() {
          try {
          if (!mOnSurfaceCreatedCalled) {
            mOnSurfaceCreatedCalled = true;
            mBeautyProcessor.reset();
            // 清除遗留的 GL 错误
            GLES20.glGetError();
          }
          if (!mOnSurfaceChangedCalled) {
            mOnSurfaceChangedCalled = true;
            mBeautyProcessor.initSize(mSurfaceWidth, mSurfaceHeight);
            GLES20.glGetError();
          }
          // The cast assumes frames arrive as texture buffers.
          VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) frame.getBuffer();
          int width = textureBuffer.getWidth();
          int height = textureBuffer.getHeight();
          int texture = textureBuffer.getTextureId();

          int newTexture = mBeautyProcessor.processTexture(texture, width, height);
          // 恢复默认 framebuffer
          GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
          GLES20.glGetError();
          textureBuffer.setTextureId(newTexture);
          textureBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
          } finally {
            // Signalling in finally means the waiting caller is released even if processing
            // throws.
            synchronized (mWaitBeautyDoneLock) {
              mWaitBeautyDone = true;
              mWaitBeautyDoneLock.notify();
            }
          }
        }
      });

      synchronized (mWaitBeautyDoneLock) {
        try {
          // The loop guards against spurious wakeups. The flag is reset afterwards so the next
          // frame waits again.
          while (!mWaitBeautyDone) {
            mWaitBeautyDoneLock.wait();
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        mWaitBeautyDone = false;
      }
    }
    super.onFrame(frame);
  }
}
