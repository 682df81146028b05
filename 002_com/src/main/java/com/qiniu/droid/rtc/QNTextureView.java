/*
 * Shows WebRTC video frames in a TextureView and hands each frame to an optional callback before
 * drawing. A shared lock guards the callback, and the init flag stops repeated setup until release
 * resets it.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.TextureViewRenderer;
import org.webrtc.VideoFrame;

public class QNTextureView extends TextureViewRenderer implements QNRenderView {
  private final Object mRenderVideoLock = new Object();
  private QNRenderVideoCallback mRenderVideoCallback;
  private boolean mInitialized = false;

  public QNTextureView(Context context) {
    super(context);
  }

  public QNTextureView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setRenderVideoCallback(QNRenderVideoCallback renderVideoCallback) {
    synchronized (mRenderVideoLock) {
      this.mRenderVideoCallback = renderVideoCallback;
    }
  }

  @Override
  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int[] configAttributes, RendererCommon.GlDrawer drawer) {
    // Later init calls with other arguments do nothing until release runs.
    if (mInitialized) {
      return;
    }
    mInitialized = true;
    super.init(sharedContext, rendererEvents, configAttributes, drawer);
  }

  @Override
  public void release() {
    super.release();
    // Cleared after the parent release, so the next init sets the renderer up again.
    mInitialized = false;
  }

  @Override
  public void onFrame(VideoFrame frame) {
    // Checked first without the lock so frames skip locking when nothing is registered, then
    // rechecked inside because the callback may be cleared meanwhile.
    if (mRenderVideoCallback != null) {
      synchronized (mRenderVideoLock) {
        if (mRenderVideoCallback != null) {
          mRenderVideoCallback.onRenderingFrame(frame);
        }
      }
    }
    // Every frame reaches the parent renderer, with or without a callback.
    super.onFrame(frame);
  }
}
