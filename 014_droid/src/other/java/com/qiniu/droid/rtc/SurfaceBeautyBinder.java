/*
 * Holds one QNSurfaceView and forwards beauty settings to it. Settings sent before a view is set
 * are dropped.
 */
package com.qiniu.droid.rtc;

public class SurfaceBeautyBinder {
  private QNSurfaceView surfaceView;

  public void setSurfaceView(QNSurfaceView surfaceView) {
    this.surfaceView = surfaceView;
  }

  public void setBeauty(QNBeautySetting beautySetting) {
    if (surfaceView != null) {
      surfaceView.setBeauty(beautySetting);
    }
  }
}
