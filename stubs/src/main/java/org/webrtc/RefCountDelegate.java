// Stands in for WebRTC's Java API class org.webrtc.RefCountDelegate: the reference count the
// buffers share.
package org.webrtc;

/**
 * Starts at one reference; when release drops the last one, the release callback (if any) runs.
 */
class RefCountDelegate implements RefCounted {
    private final Runnable releaseCallback;
    private int refCount = 1;

    RefCountDelegate(Runnable releaseCallback) {
        this.releaseCallback = releaseCallback;
    }

    @Override
    public synchronized void retain() {
        if (refCount <= 0) {
            throw new IllegalStateException("retain() called on a released buffer");
        }
        refCount++;
    }

    @Override
    public void release() {
        boolean freed;
        synchronized (this) {
            if (refCount <= 0) {
                throw new IllegalStateException("release() called on a released buffer");
            }
            freed = --refCount == 0;
        }
        if (freed && releaseCallback != null) {
            releaseCallback.run();
        }
    }
}
