// Stands in for WebRTC's Java API class org.webrtc.RefCounted.
package org.webrtc;

/**
 * Reference counting: retain adds one reference, release drops one.
 */
public interface RefCounted {
    void retain();

    void release();
}
