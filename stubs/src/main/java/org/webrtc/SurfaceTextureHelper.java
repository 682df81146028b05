// Stands in for WebRTC's Java API class org.webrtc.SurfaceTextureHelper (no SurfaceTexture or GL
// here: only the helper's thread).
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Owns the thread that texture frames are made and handled on.
 */
public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;

    /** Starts a thread named threadName and returns a helper on it. */
    public static SurfaceTextureHelper create(final String threadName, final EglBase.Context sharedContext) {
        // sharedContext is unused here; the public class makes an EGL context and SurfaceTexture
        // on this thread.
        final HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new SurfaceTextureHelper(thread);
    }

    private SurfaceTextureHelper(HandlerThread thread) {
        this.thread = thread;
        this.handler = new Handler(thread.getLooper());
    }

    public Handler getHandler() {
        return handler;
    }

    /** Ends the helper's thread once what is queued on it has run. */
    public void dispose() {
        thread.quitSafely();
    }
}
