// Stands in for WebRTC's Java API class org.webrtc.ScreenCapturerAndroid (no MediaProjection,
// virtual display or frames here).
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * A screen capturer made from the MediaProjection permission result. It keeps the result and
 * delivers no frames.
 */
public class ScreenCapturerAndroid implements VideoCapturer {
    private final Intent mediaProjectionPermissionResultData;
    private boolean isDisposed;

    /**
     * The callback is ignored. WebRTC's class registers it on the MediaProjection it opens.
     */
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
                                 MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    }

    private void checkNotDisposed() {
        if (isDisposed) {
            throw new RuntimeException("capturer is disposed.");
        }
    }

    /**
     * The observer and helper are not kept, so no start, stop or frame is ever reported. WebRTC's
     * class uses them to deliver captured frames.
     */
    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper,
                                        Context applicationContext, CapturerObserver capturerObserver) {
        checkNotDisposed();
        if (capturerObserver == null) {
            throw new RuntimeException("capturerObserver not set.");
        }
    }

    @Override
    public synchronized void startCapture(int width, int height, int ignoredFramerate) {
        checkNotDisposed();
    }

    @Override
    public synchronized void stopCapture() {
        checkNotDisposed();
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int ignoredFramerate) {
        checkNotDisposed();
    }

    @Override
    public synchronized void dispose() {
        isDisposed = true;
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
