/*
 * Java-side wrapper for a native camera video track, built from native code with the track's
 * handle. Most camera controls run the same guard: if isTrackValid fails they call
 * reportInvalidTrack and return a neutral value (nothing, false, 0 or null); otherwise they pass
 * getNativeTrack to a static native method. setBeauty, pushImage and setWaterMark first record an
 * APIFired platform event with a JSON summary of their arguments, so the event is logged even when
 * the track is invalid. The only Java-side state is beautyEnabled.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.List;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class CameraVideoTrackImpl extends LocalVideoTrackImpl implements QNCameraVideoTrack {

    /**
     * Last beauty on/off flag that was recorded in a SetBeauty event. It starts false, and
     * setBeauty compares each new setting against it so that only changes of the flag are
     * recorded.
     */
    private boolean beautyEnabled;

    /**
     * Called from native code with the native track handle; the base class stores it and
     * getNativeTrack returns it.
     */
    @CalledByNative
    public CameraVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void startCapture() {
        Logger.info("startCameraCapture");
        // An invalid track is reported and the call ends without reaching native code; the other
        // guarded controls below work the same way.
        if (!isTrackValid()) {
            reportInvalidTrack();
            return;
        }
        nativeStartCapture(getNativeTrack());
    }

    @Override
    public void stopCapture() {
        Logger.info("stopCameraCapture");
        if (!isTrackValid()) {
            reportInvalidTrack();
            return;
        }
        nativeStopCapture(getNativeTrack());
    }

    @Override
    public void switchCamera(QNCameraSwitchResultCallback qnCameraSwitchResultCallback) {
        if (!isTrackValid()) {
            reportInvalidTrack();
            return;
        }
        // The callback is handed to native code; on an invalid track the method returns first, so
        // the callback is never invoked.
        nativeSwitchCamera(getNativeTrack(), qnCameraSwitchResultCallback);
    }

    @Override
    public boolean turnLightOn() {
        if (!isTrackValid()) {
            reportInvalidTrack();
            // False is returned both for an invalid track and for a native failure, so callers
            // cannot tell the two apart.
            return false;
        }
        return nativeTurnLightOn(getNativeTrack());
    }

    @Override
    public boolean turnLightOff() {
        if (!isTrackValid()) {
            reportInvalidTrack();
            return false;
        }
        return nativeTurnLightOff(getNativeTrack());
    }

    @Override
    public void manualFocus(float x, float y, int viewWidth, int viewHeight) {
        if (!isTrackValid()) {
            reportInvalidTrack();
            return;
        }
        // The tap point and the view size go to native code unchanged.
        nativeManualFocus(getNativeTrack(), x, y, viewWidth, viewHeight);
    }

    @Override
    public void setExposureCompensation(int compensation) {
        if (!isTrackValid()) {
            reportInvalidTrack();
            return;
        }
        nativeSetExposureCompensation(getNativeTrack(), compensation);
    }

    @Override
    public int getMaxExposureCompensation() {
        if (!isTrackValid()) {
            reportInvalidTrack();
            // Both exposure bounds return 0 on an invalid track, so the reported range collapses
            // to 0..0.
            return 0;
        }
        return nativeGetMaxExposureCompensation(getNativeTrack());
    }

    @Override
    public int getMinExposureCompensation() {
        if (!isTrackValid()) {
            reportInvalidTrack();
            return 0;
        }
        return nativeGetMinExposureCompensation(getNativeTrack());
    }

    @Override
    public void setZoom(float zoom) {
        if (!isTrackValid()) {
            reportInvalidTrack();
            return;
        }
        nativeSetZoom(getNativeTrack(), zoom);
    }

    @Override
    public List<Float> getZooms() {
        if (!isTrackValid()) {
            reportInvalidTrack();
            // An invalid track yields null rather than an empty list, so callers must null-check.
            return null;
        }
        return nativeGetZooms(getNativeTrack());
    }

    @Override
    public void setMirror(boolean mirror) {
        if (!isTrackValid()) {
            reportInvalidTrack();
            return;
        }
        nativeSetMirror(getNativeTrack(), mirror);
    }

    @Override
    public void setPreviewEnabled(boolean enabled) {
        if (!isTrackValid()) {
            reportInvalidTrack();
            return;
        }
        nativeSetPreviewEnabled(getNativeTrack(), enabled);
    }

    @Override
    public void setBeauty(QNBeautySetting beautyParams) {
        // A null setting counts as turning beauty off: the disable event is recorded, the flag is
        // cleared, and the method returns before nativeSetBeauty, so native beauty state is not
        // changed.
        if (beautyParams == null) {
            JSONObject data = new JSONObject();
            JsonUtils.put(data, "enabled", Boolean.FALSE);
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetBeauty, data.toString()));
            this.beautyEnabled = false;
            return;
        } else if (this.beautyEnabled != beautyParams.isEnabled()) {
            JSONObject data = new JSONObject();
            JsonUtils.put(data, "enabled", beautyParams.isEnabled());
            // Whiten, redden and smooth level are logged only when enabling.
            if (beautyParams.isEnabled()) {
                JsonUtils.put(data, "whiten", beautyParams.getWhiten());
                JsonUtils.put(data, "redden", beautyParams.getRedden());
                JsonUtils.put(data, "smooth_level", beautyParams.getSmoothLevel());
            }
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetBeauty, data.toString()));
            this.beautyEnabled = beautyParams.isEnabled();
        }
        // An invalid track returns silently, without reportInvalidTrack, after beautyEnabled was
        // already updated, so the next call compares against a flag that native code never
        // received.
        if (!isTrackValid()) {
            return;
        }
        nativeSetBeauty(getNativeTrack(), beautyParams);
    }

    @Override
    public int pushImage(QNImage qnImage) {
        JSONObject data = new JSONObject();
        JsonUtils.put(data, "is_push_image", qnImage != null);
        if (qnImage != null) {
            // The first available source is logged: path, then id if not -1, then the bitmap's
            // toString, else an empty string. Example: null path and id 5 log "5".
            JsonUtils.put(data, "resource", qnImage.getResourcePath() != null ? qnImage.getResourcePath() :
                    qnImage.getResourceId() != -1 ? String.valueOf(qnImage.getResourceId()) :
                            qnImage.getResourceBitmap() != null ? qnImage.getResourceBitmap().toString() : "");
        }
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.PushImage, data.toString()));
        // The event is recorded before validation; an invalid image returns 10053 and a null image
        // passes through.
        if (qnImage != null && !qnImage.isValidate()) {
            Logger.error("Invalid image!");
            return 10053;
        }

        if (isTrackValid()) {
            // A null image calls startCapture before the null is forwarded to nativePushImage.
            if (qnImage == null) {
                startCapture();
            }
            nativePushImage(getNativeTrack(), qnImage);
        }
        // 0 is returned even when the track is invalid and nothing was pushed.
        return 0;
    }

    @Override
    public void setWaterMark(QNVideoWaterMark qnVideoWaterMark) {
        JSONObject data = new JSONObject();
        // A null watermark is logged as use_watermark false and is still forwarded to native code
        // when the track is valid.
        JsonUtils.put(data, "use_watermark", qnVideoWaterMark != null);
        if (qnVideoWaterMark != null) {
            JsonUtils.put(data, "x", qnVideoWaterMark.getX());
            JsonUtils.put(data, "y", qnVideoWaterMark.getY());
            JsonUtils.put(data, "width", qnVideoWaterMark.getWidth());
            JsonUtils.put(data, "height", qnVideoWaterMark.getHeight());
            JsonUtils.put(data, "alpha", qnVideoWaterMark.getAlpha());
        }
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetWaterMark, data.toString()));
        if (!isTrackValid()) {
            return;
        }
        nativeSetWatermark(getNativeTrack(), qnVideoWaterMark);
    }

    @Override
    public void setCameraEventListener(QNCameraEventListener listener) {
        // This guard does not call reportInvalidTrack; the listener is dropped silently.
        if (!isTrackValid()) {
            return;
        }
        nativeSetCameraEventListener(getNativeTrack(), listener);
    }

    /**
     * Every native entry point is static and takes the track handle explicitly.
     */
    private static native void nativeStartCapture(long nativeHandle);

    private static native void nativeStopCapture(long nativeHandle);

    private static native boolean nativeTurnLightOn(long nativeHandle);

    private static native boolean nativeTurnLightOff(long nativeHandle);

    private static native void nativeManualFocus(long nativeHandle, float x, float y, int viewWidth, int viewHeight);

    private static native void nativeSetExposureCompensation(long nativeHandle, int degree);

    private static native int nativeGetMaxExposureCompensation(long nativeHandle);

    private static native int nativeGetMinExposureCompensation(long nativeHandle);

    private static native void nativeSetZoom(long nativeHandle, float zoom);

    private static native List<Float> nativeGetZooms(long nativeHandle);

    private static native void nativeSetMirror(long nativeHandle, boolean mirror);

    private static native void nativeSetPreviewEnabled(long nativeHandle, boolean enabled);

    private static native void nativeSwitchCamera(long nativeHandle, QNCameraSwitchResultCallback qnCameraSwitchResultCallback);

    private static native void nativeSetBeauty(long nativeHandle, QNBeautySetting qnBeautySetting);

    private static native void nativeSetWatermark(long nativeHandle, QNVideoWaterMark qnVideoWaterMark);

    private static native void nativePushImage(long nativeHandle, QNImage qnImage);

    private static native void nativeSetCameraEventListener(long nativeHandle, QNCameraEventListener listener);
}
