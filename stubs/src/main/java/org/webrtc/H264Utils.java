// Stands in for WebRTC's Java API class org.webrtc.H264Utils.
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

/**
 * H264 SDP parameters.
 */
class H264Utils {
    // Profile-level-id values: Constrained High level 3.1 and Constrained Baseline level 3.1.
    private static final String CONSTRAINED_HIGH_3_1 = "640c1f";
    private static final String CONSTRAINED_BASELINE_3_1 = "42e01f";

    public static Map<String, String> getDefaultH264Params(boolean isHighProfile) {
        final Map<String, String> params = new HashMap<>();
        params.put("level-asymmetry-allowed", "1");
        params.put("packetization-mode", "1");
        params.put("profile-level-id", isHighProfile ? CONSTRAINED_HIGH_3_1 : CONSTRAINED_BASELINE_3_1);
        return params;
    }
}
