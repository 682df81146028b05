/*
 * Camera-backed local video track that forwards control calls to a CameraVideoTrackSource and
 * records an API platform event for them. The constructor installs the camera source as the
 * inherited video source. init must follow, because it creates the beauty processor, stores the
 * config, routes captured frames into the processor and starts capture. startCapture reads the
 * config and setBeauty uses the processor, so neither works before init. Exposure and zoom setters
 * record their event only on the first call. setBeauty records an event only when the enabled
 * state changes.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.util.RtcLog;
import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.core.BeautyVideoSink;
import com.qiniu.droid.rtc.core.VideoCaptureObserver;
import com.qiniu.droid.rtc.media.CameraVideoTrackSource;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.qos.PlatformEvent.EventAPIFired;
import com.qiniu.droid.rtc.qos.PlatformEvent.PlatformEventType;

import java.util.List;

import org.json.JSONObject;
import org.webrtc.CalledByNative;
import org.webrtc.VideoFrame;

/**
 * 由摄像头捕获的视频轨道
 */
public class CameraVideoTrackImpl extends LocalVideoTrackImpl implements QNCameraVideoTrack {
    private CameraVideoTrackSource mVideoSourceCamera;
    private BeautyVideoSink mVideoProcessor;
    private QNCameraVideoTrackConfig mCameraConfig;

    /**
     * Last enabled state recorded by setBeauty; it is compared against each new setting so an
     * event is recorded only on a change.
     */
    private boolean mIsInternalBeautyEnabled;

    /**
     * One-shot flags: once true, later calls to the matching setter skip the event.
     */
    private boolean mIsSetCompensationFired;
    private boolean mIsSetZoomFired;

    @CalledByNative
    public CameraVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
        mVideoSourceCamera = new CameraVideoTrackSource();
        // The base class works through mVideoSource, so the camera source must be assigned here
        // before any inherited call.
        mVideoSource = mVideoSourceCamera;
    }

    public void init(QNCameraVideoTrackConfig videoTrackConfig) {
        mVideoProcessor = new BeautyVideoSink(RtcCore.getContext());
        // mVideoProcessor 默认为美颜未开启的状态
        mVideoProcessor.setBeautySetting(null);

        mCameraConfig = videoTrackConfig;
        // A final local copy is captured by the observer, so frames keep going to the processor
        // made in this call.
        final BeautyVideoSink videoProcessor = mVideoProcessor;
        mVideoSourceCamera.configure(videoTrackConfig.getCameraFacing(), new VideoCaptureObserver() {
            // Start and stop notices are ignored; only frames are handled.
            @Override
            public void onCaptureStarted() {
            }

            @Override
            public void onCaptureStopped() {
            }

            @Override
            public void onFrame(VideoFrame frame) {
                videoProcessor.onFrame(frame);
            }
        });
        // Capture starts as soon as init finishes.
        startCapture();
    }

    @Override
    public void startCapture() {
        RtcLog.debug("startCameraCapture");
        if (mVideoSourceCamera != null) {
            // Clears any pushed image so camera frames flow again.
            mVideoSourceCamera.replaceVideoWithImage(null);
            mVideoSourceCamera.startCapture(
                    mCameraConfig.getVideoCaptureConfig().getWidth(),
                    mCameraConfig.getVideoCaptureConfig().getHeight(),
                    mCameraConfig.getVideoCaptureConfig().getFrameRate());
        }
        // The Java source has already started even when the native track is invalid; only the
        // native start is skipped, with a warning.
        if (!checkNativeTrack()) {
            warningNativeTrack();
            return;
        }
        nativeStartCapture(getNativeTrack());
    }

    @Override
    public void stopCapture() {
        RtcLog.debug("stopCameraCapture");
        QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.StopCapture));
        // Only the Java source is stopped; no native call is made here.
        mVideoSourceCamera.stopCapture();
    }

    @Override
    public void switchCamera(final QNCameraSwitchResultCallback callback) {
        QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.SwitchCamera));
        // When there is no capturer or fewer than two cameras, the source returns without invoking
        // the callback. A null callback is allowed.
        mVideoSourceCamera.switchCamera(callback);
    }

    @Override
    public boolean turnLightOn() {
        QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.TurnLightOn));
        return mVideoSourceCamera.turnLightOn();
    }

    @Override
    public boolean turnLightOff() {
        QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.TurnLightOff));
        return mVideoSourceCamera.turnLightOff();
    }

    @Override
    public void manualFocus(float focusX, float focusY, int viewWidth, int viewHeight) {
        // The focus point and view size go into the event detail as JSON.
        JSONObject detailJson = new JSONObject();
        JsonUtils.put(detailJson, "x", focusX);
        JsonUtils.put(detailJson, "y", focusY);
        JsonUtils.put(detailJson, "viewWidth", viewWidth);
        JsonUtils.put(detailJson, "viewHeight", viewHeight);
        QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.SetManualFocus, detailJson.toString()));
        mVideoSourceCamera.manualFocus(focusX, focusY, viewWidth, viewHeight);
    }

    @Override
    public void setExposureCompensation(int compensation) {
        // Only the first call records an event; every call still reaches the source.
        if (!mIsSetCompensationFired) {
            QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                    new EventAPIFired(EventAPIFired.API.SetExposureCompensation));
            mIsSetCompensationFired = true;
        }
        mVideoSourceCamera.setExposureCompensation(compensation);
    }

    @Override
    public int getMaxExposureCompensation() {
        QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.GetMaxExposureCompensation));
        return mVideoSourceCamera.getMaxExposureCompensation();
    }

    @Override
    public int getMinExposureCompensation() {
        QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.GetMinExposureCompensation));
        return mVideoSourceCamera.getMinExposureCompensation();
    }

    @Override
    public void setZoom(float zoom) {
        if (!mIsSetZoomFired) {
            QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                    new EventAPIFired(EventAPIFired.API.SetZoom));
            mIsSetZoomFired = true;
        }
        // The zoom values are filled only by getZooms(). The lookup is an exact Float match, so
        // zoom must be a value taken from that list, e.g. 1.5f, not 1.49f.
        mVideoSourceCamera.setZoom(zoom);
    }

    @Override
    public List<Float> getZooms() {
        QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.GetSupportZooms));
        return mVideoSourceCamera.getZooms();
    }

    @Override
    public void setMirror(boolean isMirror) {
        JSONObject detailJson = new JSONObject();
        JsonUtils.put(detailJson, "mirror", isMirror);
        QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.SetMirror, detailJson.toString()));
        mVideoSourceCamera.setMirror(isMirror);
    }

    @Override
    public void setPreviewEnabled(boolean enabled) {
        JSONObject detailJson = new JSONObject();
        JsonUtils.put(detailJson, "enabled", enabled);
        QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.SetPreviewEnabled, detailJson.toString()));
        mVideoSourceCamera.setPreviewEnabled(enabled);
    }

    @Override
    public void setBeauty(QNBeautySetting beautySetting) {
        // A null setting clears the flag, records the event and turns beauty off in the
        // processor.
        if (beautySetting == null) {
            JSONObject detailJson = new JSONObject();
            JsonUtils.put(detailJson, "enabled", Boolean.FALSE);
            QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                    new EventAPIFired(EventAPIFired.API.SetBeauty, detailJson.toString()));
            mIsInternalBeautyEnabled = false;
            mVideoProcessor.setBeautySetting(null);
            return;
        }

        if (mIsInternalBeautyEnabled != beautySetting.isEnabled()) {
            JSONObject detailJson = new JSONObject();
            JsonUtils.put(detailJson, "enabled", beautySetting.isEnabled());
            if (beautySetting.isEnabled()) {
                JsonUtils.put(detailJson, "whiten", beautySetting.getWhiten());
                JsonUtils.put(detailJson, "redden", beautySetting.getRedden());
                JsonUtils.put(detailJson, "smooth_level", beautySetting.getSmoothLevel());
            }
            QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                    new EventAPIFired(EventAPIFired.API.SetBeauty, detailJson.toString()));
            mIsInternalBeautyEnabled = beautySetting.isEnabled();
        }
        mVideoProcessor.setBeautySetting(beautySetting);
    }

    @Override
    public void pushImage(QNImage image) {
        JSONObject detailJson = new JSONObject();
        JsonUtils.put(detailJson, "is_push_image", image != null);
        QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.PushImage, detailJson.toString()));
        // A non-null image stops the camera. null restarts it, and startCapture already clears the
        // image, so the call below passes null a second time.
        if (image != null) {
            stopCapture();
        } else {
            startCapture();
        }
        mVideoSourceCamera.replaceVideoWithImage(image);
    }

    @Override
    public void setWaterMark(QNVideoWaterMark waterMark) {
        JSONObject detailJson = new JSONObject();
        JsonUtils.put(detailJson, "use_watermark", waterMark != null);
        if (waterMark != null) {
            JsonUtils.put(detailJson, "x", waterMark.getX());
            JsonUtils.put(detailJson, "y", waterMark.getY());
            JsonUtils.put(detailJson, "width", waterMark.getWidth());
            JsonUtils.put(detailJson, "height", waterMark.getHeight());
            JsonUtils.put(detailJson, "alpha", waterMark.getAlpha());
        }
        QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.SetWaterMark, detailJson.toString()));
        // Before init the processor is null, so the event is recorded but the watermark is not
        // stored.
        if (mVideoProcessor != null) {
            mVideoProcessor.frameMonitor.waterMark = waterMark;
            // The renderer uploads the bitmap on its next draw only when this is set.
            mVideoProcessor.frameMonitor.needsUpdate = true;
        }
    }

    @Override
    public void setCameraEventListener(QNCameraEventListener cameraEventListener) {
        JSONObject detailJson = new JSONObject();
        JsonUtils.put(detailJson, "valid_listener", cameraEventListener != null);
        QNRTCNative.recordPlatformEvent(PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.SetCameraEventListener, detailJson.toString()));
        RtcLog.debug("setCameraVideoCallback()");
        // The source swaps the listener under its own lock.
        mVideoSourceCamera.setCameraEventListener(cameraEventListener);
    }

    @Override
    public void destroy() {
        // The base class is destroyed first; the processor is only flagged disabled, not released.
        super.destroy();
        if (mVideoProcessor != null) {
            RtcLog.debug("dispose()");
            if (!mVideoProcessor.disabled) {
                mVideoProcessor.disabled = true;
            }
        }

    }

    /**
     * Starts capture on the native track given by its handle.
     */
    private static native void nativeStartCapture(long trackNativeObj);
}
