/*
 * Extends a local video track with camera controls: capture start and stop, switching cameras, the
 * flash light, focus at a point in a view, exposure and zoom ranges, mirroring and preview,
 * beauty, pushed still images, a watermark and a listener for camera events.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import java.util.List;

public interface QNCameraVideoTrack extends QNLocalVideoTrack {
    void startCapture();

    void stopCapture();

    void switchCamera(QNCameraSwitchResultCallback callback);

    boolean turnLightOn();

    boolean turnLightOff();

    void manualFocus(float focusX, float focusY, int viewWidth, int viewHeight);

    void setExposureCompensation(int compensation);

    int getMaxExposureCompensation();

    int getMinExposureCompensation();

    void setZoom(float zoom);

    List<Float> getZooms();

    void setMirror(boolean isMirror);

    void setPreviewEnabled(boolean enabled);

    void setBeauty(QNBeautySetting beautySetting);

    void pushImage(QNImage image);

    void setWaterMark(QNVideoWaterMark waterMark);

    void setCameraEventListener(QNCameraEventListener cameraEventListener);
}
