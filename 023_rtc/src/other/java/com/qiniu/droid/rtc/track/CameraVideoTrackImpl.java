/*
 * Camera video track that pairs a CameraVideoTrackSource, which holds the capturer, with a
 * VideoProcessingPipeline that applies beauty and watermark. Native code constructs it with a
 * track handle, then init must run before the capture methods, since it creates the processor and
 * stores the config that startCapture reads. Most public methods first report an API-fired event
 * to native code, then forward to the source's capturer holder, logging and returning a default
 * when no capturer exists. Zoom takes two steps: getZooms caches the supported values on the
 * source, and setZoom turns a value into its index in that cache.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.core.VideoProcessingPipeline;
import com.qiniu.droid.rtc.media.CameraSwitchHandler;
import com.qiniu.droid.rtc.media.CameraVideoTrackSource;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.qos.PlatformEvent.EventAPIFired;
import com.qiniu.droid.rtc.qos.PlatformEvent.EventAPIFired.API;
import com.qiniu.droid.rtc.qos.PlatformEvent.PlatformEventType;
import com.qiniu.droid.rtc.utils.JsonHelper;
import com.qiniu.droid.rtc.utils.RtcLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class CameraVideoTrackImpl extends LocalVideoTrackImpl implements QNCameraVideoTrack {
  /**
   * The same object as the inherited mVideoSource, kept with its concrete type for camera-specific
   * calls.
   */
  private CameraVideoTrackSource mVideoSourceCamera;
  /**
   * Null until init.
   */
  private VideoProcessingPipeline mVideoProcessor;
  /**
   * Enabled state last reported by setBeauty, so it fires an event only when that state changes.
   */
  private boolean mIsInternalBeautyEnabled;
  /**
   * Set by init; startCapture reads width, height and frame rate from it.
   */
  private QNCameraVideoTrackConfig mCameraConfig;

  //only for event statistics.
  private boolean mIsSetZoomFired;
  private boolean mIsSetCompensationFired;

  /**
   * Called from native code; creates the camera source and installs it as the base track's source,
   * but starts no capture.
   */
  @CalledByNative
  public CameraVideoTrackImpl(long nativeTrack) {
    super(nativeTrack);

    mVideoSourceCamera = new CameraVideoTrackSource();
    mVideoSource = mVideoSourceCamera;
  }

  /**
   * The processor starts with beauty off and is handed to the source together with the camera
   * facing before capture begins at the end.
   */
  public void init(QNCameraVideoTrackConfig config) {
    mVideoProcessor = new VideoProcessingPipeline(QNRTCCore.getContext());
    mVideoProcessor.setBeautySetting(null);

    mCameraConfig = config;

    mVideoSourceCamera.cameraFacing = config.getCameraFacing();
    mVideoSourceCamera.videoProcessor = mVideoProcessor;

    startCapture();
  }

  /**
   * Clears any pushed image so camera frames flow again, then starts Java capture; the Java
   * capturer starts even when the native start below is skipped.
   */
  @Override
  public void startCapture() {
    RtcLogger.debug("startCameraCapture");

    if (mVideoSourceCamera != null) {
      mVideoSourceCamera.replaceVideoWithImage(null);
      mVideoSourceCamera.startCapture(
              mCameraConfig.getVideoCaptureConfig().getWidth(),
              mCameraConfig.getVideoCaptureConfig().getHeight(),
              mCameraConfig.getVideoCaptureConfig().getFrameRate());
    }

    if (!checkNativeTrack()) {
      warningNativeTrack();
      return;
    }
    nativeStartCapture(getNativeTrack());
  }

  /**
   * Stops only the Java source; no native call is made.
   */
  @Override
  public void stopCapture() {
    RtcLogger.debug("stopCameraCapture");

    EventAPIFired fired = new EventAPIFired(API.StopCapture);
    QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);

    mVideoSourceCamera.stopCapture();
  }

  /**
   * The event is reported even when the switch is refused, and the callback is not invoked on
   * either early return.
   */
  @Override
  public void switchCamera(QNCameraSwitchResultCallback callback) {
    EventAPIFired fired = new EventAPIFired(API.SwitchCamera);
    QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);

    if (mVideoSourceCamera.cameraCapturer == null) {
      RtcLogger.error("Failed to switch camera. video capture is null");
      return;
    }
    RtcLogger.info("Switch camera");
    CameraVideoTrackSource.CameraCapturerHolder capturerHolder = mVideoSourceCamera.cameraCapturer;
    CameraSwitchHandler switchHandler = new CameraSwitchHandler(mVideoSourceCamera, callback);
    // Needs at least two cameras to switch between.
    if (capturerHolder.cameraCount < 2) {
      RtcLogger.error("Failed to switch camera. The number of camera is less than 2");
      return;
    }
    if (capturerHolder.capturer != null) {
      capturerHolder.capturer.switchCamera(switchHandler);
    }
  }

  /**
   * Returns the capturer's result, or false when there is no capturer.
   */
  @Override
  public boolean turnLightOn() {
    EventAPIFired fired = new EventAPIFired(API.TurnLightOn);
    QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);

    if (mVideoSourceCamera.cameraCapturer == null) {
      RtcLogger.error("turnLightOn Error: video capture is null");
      return false;
    }
    return mVideoSourceCamera.cameraCapturer.setFlashEnabled(true);
  }

  @Override
  public boolean turnLightOff() {
    EventAPIFired fired = new EventAPIFired(API.TurnLightOff);
    QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);

    if (mVideoSourceCamera.cameraCapturer == null) {
      RtcLogger.error("turnLightOff Error: video capture is null");
      return false;
    }
    return mVideoSourceCamera.cameraCapturer.setFlashEnabled(false);
  }

  /**
   * x and y are view coordinates, passed with the view size unchanged to the capturer.
   */
  @Override
  public void manualFocus(float x, float y, int viewWidth, int viewHeight) {
    JSONObject params = new JSONObject();
    JsonHelper.put(params, "x", x);
    JsonHelper.put(params, "y", y);
    JsonHelper.put(params, "viewWidth", viewWidth);
    JsonHelper.put(params, "viewHeight", viewHeight);
    EventAPIFired fired = new EventAPIFired(API.SetManualFocus, params.toString());
    QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);

    if (mVideoSourceCamera.cameraCapturer == null) {
      RtcLogger.error("manualFocus Error: video capture is null");
      return;
    }
    CameraVideoTrackSource.CameraCapturerHolder capturerHolder = mVideoSourceCamera.cameraCapturer;
    if (capturerHolder.capturer != null) {
      capturerHolder.capturer.manualFocus(x, y, viewWidth, viewHeight);
    }
  }

  @Override
  public void setExposureCompensation(int value) {
    if (!mIsSetCompensationFired) {
      EventAPIFired fired = new EventAPIFired(API.SetExposureCompensation);
      QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);
      mIsSetCompensationFired = true;
    }

    if (mVideoSourceCamera.cameraCapturer == null) {
      RtcLogger.warn("setExposureCompensation error: video capture is null");
      return;
    }
    CameraVideoTrackSource.CameraCapturerHolder capturerHolder = mVideoSourceCamera.cameraCapturer;
    if (capturerHolder.capturer != null) {
      capturerHolder.capturer.setExposureCompensation(value);
    }
  }

  /**
   * 0 is returned both when no capturer exists and for a real maximum of 0.
   */
  @Override
  public int getMaxExposureCompensation() {
    EventAPIFired fired = new EventAPIFired(API.GetMaxExposureCompensation);
    QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);

    if (mVideoSourceCamera.cameraCapturer == null) {
      RtcLogger.warn("getMaxExposureCompensation error: video capture is null");
    } else {
      CameraVideoTrackSource.CameraCapturerHolder capturerHolder = mVideoSourceCamera.cameraCapturer;
      if (capturerHolder.capturer != null) {
        return capturerHolder.capturer.getMaxExposureCompensation();
      }
    }
    return 0;
  }

  /**
   * Same fallback as getMaxExposureCompensation: 0 when there is no capturer.
   */
  @Override
  public int getMinExposureCompensation() {
    EventAPIFired fired = new EventAPIFired(API.GetMinExposureCompensation);
    QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);

    if (mVideoSourceCamera.cameraCapturer == null) {
      RtcLogger.warn("getMinExposureCompensation error: video capture is null");
    } else {
      CameraVideoTrackSource.CameraCapturerHolder capturerHolder = mVideoSourceCamera.cameraCapturer;
      if (capturerHolder.capturer != null) {
        return capturerHolder.capturer.getMinExposureCompensation();
      }
    }
    return 0;
  }

  /**
   * zoom must equal one cached value exactly, since indexOf compares boxed Floats: with [1.0, 1.5,
   * 2.0] cached, 1.5f sends index 1 and 1.4f is rejected.
   */
  @Override
  public void setZoom(float zoom) {
    if (!mIsSetZoomFired) {
      EventAPIFired fired = new EventAPIFired(API.SetZoom);
      QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);
      mIsSetZoomFired = true;
    }

    if (mVideoSourceCamera.cameraCapturer == null) {
      RtcLogger.warn("setZoom error: video capture is null");
      return;
    }
    // Null when getZooms was never called or found no ratios.
    if (mVideoSourceCamera.zoomValues != null) {
      // The capturer takes the index of the zoom value, not the value itself.
      int zoomIndex = mVideoSourceCamera.zoomValues.indexOf(zoom);
      if (zoomIndex >= 0) {
        CameraVideoTrackSource.CameraCapturerHolder capturerHolder = mVideoSourceCamera.cameraCapturer;
        if (capturerHolder.capturer != null) {
          capturerHolder.capturer.setZoom(zoomIndex);
        }
        return;
      }
      RtcLogger.warn("setZoom failed, invalid value.");
      return;
    }
    RtcLogger.warn("setZoom failed, must call getZooms first.");
  }

  /**
   * Rebuilds the cache on every call, e.g. ratios [100, 150, 200] become [1.0, 1.5, 2.0]; the
   * returned list is the cache itself, so editing it changes what setZoom accepts.
   */
  @Override
  public List<Float> getZooms() {
    EventAPIFired fired = new EventAPIFired(API.GetSupportZooms);
    QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);

    // Returns null here without touching the cached values.
    if (mVideoSourceCamera.cameraCapturer == null) {
      RtcLogger.warn("getZooms error: video capture is null");
      return null;
    }
    CameraVideoTrackSource.CameraCapturerHolder capturerHolder = mVideoSourceCamera.cameraCapturer;
    List<Integer> zoomRatios = capturerHolder.capturer != null ? capturerHolder.capturer.getZoomRatios() : null;
    if (zoomRatios != null) {
      mVideoSourceCamera.zoomValues = new ArrayList<>(zoomRatios.size());
      // Zoom ratios are reported in hundredths.
      for (Integer ratio : zoomRatios) {
        mVideoSourceCamera.zoomValues.add(Float.valueOf(ratio.intValue() / 100.0F));
      }
    } else {
      mVideoSourceCamera.zoomValues = null;
    }
    RtcLogger.info("get zoom values: " + mVideoSourceCamera.zoomValues);
    return mVideoSourceCamera.zoomValues;
  }

  @Override
  public void setMirror(boolean mirror) {
    JSONObject params = new JSONObject();
    JsonHelper.put(params, "mirror", mirror);
    EventAPIFired fired = new EventAPIFired(API.SetMirror, params.toString());
    QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);

    mVideoSourceCamera.setMirror(mirror);
  }

  @Override
  public void setPreviewEnabled(boolean isEnabled) {
    JSONObject params = new JSONObject();
    JsonHelper.put(params, "enabled", isEnabled);
    EventAPIFired fired = new EventAPIFired(API.SetPreviewEnabled, params.toString());
    QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);

    mVideoSourceCamera.setPreviewEnabled(isEnabled);
  }

  /**
   * Settings are always passed to the processor, but an event is reported only for null or a
   * change in the enabled flag.
   */
  @Override
  public void setBeauty(QNBeautySetting beautySetting) {
    // A null setting records the disabled state and turns beauty off in the processor.
    if (beautySetting == null) {
      JSONObject params = new JSONObject();
      JsonHelper.put(params, "enabled", Boolean.FALSE);
      EventAPIFired fired = new EventAPIFired(API.SetBeauty, params.toString());
      QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);
      mIsInternalBeautyEnabled = false;
      mVideoProcessor.setBeautySetting(null);
      return;
    } else {
      // Changing whiten, redden or smooth level while enabled stays on reports nothing.
      if (mIsInternalBeautyEnabled != beautySetting.isEnabled()) {
        JSONObject params = new JSONObject();
        JsonHelper.put(params, "enabled", beautySetting.isEnabled());
        if (beautySetting.isEnabled()) {
          JsonHelper.put(params, "whiten", beautySetting.getWhiten());
          JsonHelper.put(params, "redden", beautySetting.getRedden());
          JsonHelper.put(params, "smooth_level", beautySetting.getSmoothLevel());
        }
        EventAPIFired fired = new EventAPIFired(API.SetBeauty, params.toString());
        QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);
        mIsInternalBeautyEnabled = beautySetting.isEnabled();
      }
    }

    mVideoProcessor.setBeautySetting(beautySetting);
  }

  /**
   * A non-null image stops the camera before replacing video; null restarts capture, which already
   * clears the image, and the replace below repeats that.
   */
  @Override
  public void pushImage(QNImage image) {
    JSONObject params = new JSONObject();
    JsonHelper.put(params, "is_push_image", image != null);
    EventAPIFired fired = new EventAPIFired(API.PushImage, params.toString());
    QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);
    if (image != null) {
      stopCapture();
    } else {
      startCapture();
    }

    mVideoSourceCamera.replaceVideoWithImage(image);
  }

  /**
   * Null clears the filter's watermark; before init there is no processor and the call only
   * reports the event.
   */
  @Override
  public void setWaterMark(QNVideoWaterMark waterMark) {
    JSONObject params = new JSONObject();
    JsonHelper.put(params, "use_watermark", waterMark != null);
    if (waterMark != null) {
      JsonHelper.put(params, "x", waterMark.getX());
      JsonHelper.put(params, "y", waterMark.getY());
      JsonHelper.put(params, "width", waterMark.getWidth());
      JsonHelper.put(params, "height", waterMark.getHeight());
      JsonHelper.put(params, "alpha", waterMark.getAlpha());
    }
    EventAPIFired fired = new EventAPIFired(API.SetWaterMark, params.toString());
    QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);

    if (mVideoProcessor != null) {
      mVideoProcessor.waterMarkFilter.waterMark = waterMark;
    }
  }

  @Override
  public void setCameraEventListener(QNCameraEventListener listener) {
    JSONObject params = new JSONObject();
    JsonHelper.put(params, "valid_listener", listener != null);
    EventAPIFired fired = new EventAPIFired(API.SetCameraEventListener, params.toString());
    QNRTCNative.reportEvent(PlatformEventType.APIFired, fired);

    RtcLogger.debug("setCameraVideoCallback()");
    // The field is set under the source's listenerLock, so any code on the source that takes that
    // lock sees either the old listener or the new one.
    synchronized (mVideoSourceCamera.listenerLock) {
      mVideoSourceCamera.cameraEventListener = listener;
    }
  }

  /**
   * Base cleanup runs first; the processor is then only flagged disposed.
   */
  @Override
  public void destroy() {
    super.destroy();

    if (mVideoProcessor != null) {
      RtcLogger.debug("dispose()");
      if (!mVideoProcessor.disposed) {
        mVideoProcessor.disposed = true;
      }
    }
  }

  /**
   * Starts capture on the native track identified by ptr.
   */
  private static native void nativeStartCapture(long ptr);
}
