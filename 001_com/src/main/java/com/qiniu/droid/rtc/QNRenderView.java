package com.qiniu.droid.rtc;

/**
 * Marks a view that tracks can play on: QNSurfaceView and QNTextureView.
 */
public interface QNRenderView {
}
