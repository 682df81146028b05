// Stands in for WebRTC's Java API class org.webrtc.EglBase (no EGL display or surface here).
package org.webrtc;

/**
 * An EGL holder. create() gives one whose context is a plain object other parts can share.
 */
public interface EglBase {

    /** The shared context handed to renderers, texture helpers and codec factories. */
    interface Context {
    }

    static EglBase create() {
        // No EGL display or context is made, unlike WebRTC's create(), which sets up a real EGL
        // context.
        return new PlainEglBase();
    }

    Context getEglBaseContext();

    void release();

    final class PlainEglBase implements EglBase {
        private Context context = new PlainContext();

        @Override
        public Context getEglBaseContext() {
            return context;
        }

        @Override
        public void release() {
            context = null;
        }
    }

    final class PlainContext implements Context {
    }
}
