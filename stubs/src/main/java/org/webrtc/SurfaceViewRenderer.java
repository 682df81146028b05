// Stands in for WebRTC's Java API class org.webrtc.SurfaceViewRenderer (no EGL rendering here).
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A SurfaceView that takes frames. Without EGL nothing is drawn; its SurfaceEglRenderer tells the
 * RendererEvents of the first frame and of each change of frame size.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final SurfaceEglRenderer eglRenderer = new SurfaceEglRenderer();

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        init(sharedContext, rendererEvents, null, new GlRectDrawer());
    }

    public void init(final EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
                     final int[] configAttributes, RendererCommon.GlDrawer drawer) {
        // Only the events are kept; the public class also sets up EGL with the context, attributes
        // and drawer.
        eglRenderer.init(rendererEvents);
    }

    public void release() {
        eglRenderer.release();
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    @Override
    public void onFrame(VideoFrame frame) {
        eglRenderer.onFrame(frame);
    }
}
