// Stands in for WebRTC's Java API class org.webrtc.GlUtil (no GL here).
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * GL helpers. Without GL, generateTexture hands out a new non-zero id each call.
 */
public class GlUtil {
    private static final AtomicInteger nextTextureId = new AtomicInteger(1);

    public static int generateTexture(int target) {
        // A counter only; WebRTC's calls glGenTextures.
        return nextTextureId.getAndIncrement();
    }
}
