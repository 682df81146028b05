// Stands in for WebRTC's Java API class org.webrtc.SurfaceEglRenderer (no EGL rendering here):
// the part of SurfaceViewRenderer and TextureViewRenderer that reports frames to RendererEvents.
package org.webrtc;

/**
 * Nothing is drawn: between init and release it tells its RendererEvents of the first frame and
 * of each change of frame size or rotation.
 */
class SurfaceEglRenderer implements VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized;
    private boolean firstFrameRendered;
    private int rotatedFrameWidth;
    private int rotatedFrameHeight;
    private int frameRotation;

    /**
     * Only the events are taken here; the public class's init also takes an EGL context, config
     * attributes and a drawer, and starts EGL rendering.
     */
    synchronized void init(RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        initialized = true;
        firstFrameRendered = false;
        rotatedFrameWidth = 0;
        rotatedFrameHeight = 0;
        frameRotation = 0;
    }

    synchronized void release() {
        initialized = false;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        final RendererCommon.RendererEvents events;
        final boolean first;
        final boolean resized;
        synchronized (this) {
            if (!initialized) {
                return;
            }
            events = rendererEvents;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            resized = rotatedFrameWidth != frame.getRotatedWidth()
                    || rotatedFrameHeight != frame.getRotatedHeight()
                    || frameRotation != frame.getRotation();
            rotatedFrameWidth = frame.getRotatedWidth();
            rotatedFrameHeight = frame.getRotatedHeight();
            frameRotation = frame.getRotation();
        }
        if (events != null) {
            if (first) {
                events.onFirstFrameRendered();
            }
            if (resized) {
                events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(),
                        frame.getRotation());
            }
        }
    }
}
