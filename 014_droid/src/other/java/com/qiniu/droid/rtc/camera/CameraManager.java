/*
 * Opens a camera capturer and handles switching, flash and focus. It also receives captured frames
 * as the capturer's listener. openCamera must run first: it sets the capturer, the camera count
 * and the cached observer that the other methods rely on. Each captured frame goes to the optional
 * FrameListener and then to the capturer's observer. Frames are forwarded only while a surface
 * view is set.
 */
package com.qiniu.droid.rtc.camera;

import android.content.Context;

import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.media.video.FrameListener;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.Logging;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * 摄像头管理器
 */

public class CameraManager implements VideoCapturer.CapturerObserver {
  private static final String TAG = "CameraManager";

  private Context context;
  private CameraVideoCapturer capturer;
  private QNRTCSetting cameraSetting;
  /**
   * Set by createCapturer. It decides whether switching is allowed and whether the facing check
   * applies.
   */
  private int cameraCount;
  /**
   * Cached in openCamera. onFrameCaptured fetches it again if it is still null.
   */
  private VideoCapturer.CapturerObserver capturerObserver;
  private QNSurfaceView surfaceView;
  private FrameListener frameListener;

  public CameraManager(Context context, CameraVideoCapturer capturer, QNRTCSetting cameraSetting) {
    this.context = context;
    this.capturer = capturer;
    this.cameraSetting = cameraSetting;
  }

  public void setSurfaceView(QNSurfaceView surfaceView) {
    this.surfaceView = surfaceView;
  }

  public void setFrameListener(FrameListener frameListener) {
    this.frameListener = frameListener;
  }

  /**
   * Camera2 support is only logged; a Camera1 enumerator with texture capture is always used. On
   * success this replaces the capturer given to the constructor. On failure it returns null.
   */
  public CameraVideoCapturer openCamera() {
    Logging.i(TAG, "Creating capture using camera2: " + isCamera2Supported());
    Camera1Enumerator enumerator = new Camera1Enumerator(true);
    capturer = createCapturer(enumerator);
    if (capturer == null) {
      Logging.e(TAG, "Failed to open camera");
      return null;
    }
    // Registering this object routes captured frames into onFrameCaptured.
    capturer.setCaptureListener(this);
    // 直接缓存一份，也可以每次调用
    capturerObserver = capturer.getCapturerObserver();
    return capturer;
  }

  public void switchCamera(QNCameraSwitchResultCallback callback) {
    performSwitch(callback);
  }

  /**
   * Returns false when no camera has been opened. Otherwise the capturer's result is returned.
   */
  public boolean turnLightOn() {
    if (capturer == null) {
      Logging.e(TAG, "Error: video capture is null");
      return false;
    }

    return capturer.turnLight(true);
  }

  public boolean turnLightOff() {
    if (capturer == null) {
      Logging.e(TAG, "Error: video capture is null");
      return false;
    }

    return capturer.turnLight(false);
  }

  public void manualFocus(float x, float y, int width, int height) {
    if (capturer == null) {
      Logging.e(TAG, "Error: video capture is null");
      return;
    }

    capturer.manualFocus(x, y, width, height);
  }

  private boolean isCamera2Supported() {
    return Camera2Enumerator.isSupported(context);
  }

  /**
   * Returns without calling the callback when there is no capturer or fewer than two cameras. The
   * callback may be null, in which case results are ignored.
   */
  private void performSwitch(final QNCameraSwitchResultCallback callback) {
    if (capturer == null) {
      Logging.e(TAG, "Failed to switch camera. video capture is null");
      return;
    }
    if (cameraCount < 2) {
      Logging.e(TAG, "Failed to switch camera. The number of camera is less than 2");
      return;
    }
    
    Logging.i(TAG, "Switch camera");
    capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
      @Override
      public void onCameraSwitchDone(boolean isFrontCamera) {
        if (callback != null) {
          callback.onCameraSwitchDone(isFrontCamera);
        }
      }

      @Override
      public void onCameraSwitchError(String errMsg) {
        if (callback != null) {
          callback.onCameraSwitchError(errMsg);
        }
      }
    });
  }

  /**
   * With one camera any device is accepted. Otherwise the device's facing must match the setting.
   * For example, FRONT on a phone with back and front cameras selects the front one.
   */
  private boolean isWantedCamera(CameraEnumerator enumerator, String deviceName) {
    if (cameraCount == 1) {
      return true;
    } else {
      if (cameraSetting.getCameraID() == QNRTCSetting.CAMERA_FACING_ID.FRONT) {
        return enumerator.isFrontFacing(deviceName);
      } else {
        return !enumerator.isFrontFacing(deviceName);
      }
    }
  }

  /**
   * Returns the first matching device whose capturer can be created. It returns null when there
   * are no devices or none match.
   */
  private CameraVideoCapturer createCapturer(CameraEnumerator enumerator) {
    final String[] deviceNames = enumerator.getDeviceNames();
    cameraCount = deviceNames.length;
    if (cameraCount == 0) {
      Logging.e(TAG, "Error: no camera!");
      return null;
    }

    Logging.d(TAG, "Looking for cameras.");
    // 查找与设置朝向一致的摄像头
    for (String deviceName : deviceNames) {
      if (isWantedCamera(enumerator, deviceName)) {
        Logging.i(TAG, "Creating camera capturer.");
        final CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

        if (videoCapturer != null) {
          return videoCapturer;
        }
      }
    }
    return null;
  }

  /**
   * Start, stop and the raw-buffer and texture callbacks take no action. Frames are handled only
   * in onFrameCaptured.
   */
  @Override
  public void onCapturerStarted(boolean success) {

  }

  @Override
  public void onCapturerStopped() {

  }

  @Override
  public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp) {
  }

  @Override
  public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestamp) {
  }

  @Override
  public void onFrameCaptured(VideoFrame videoFrame) {
    // Frames are dropped while no surface view is set. The listener sees each frame before it is
    // passed to the observer.
    if (surfaceView != null) {
      if (frameListener != null) {
        frameListener.onFrame(videoFrame);
      }
      if (capturerObserver == null) {
        capturerObserver = capturer.getCapturerObserver();
      }
      capturerObserver.onFrameCaptured(videoFrame);
    }
  }
}
