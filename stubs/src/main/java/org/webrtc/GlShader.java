// Stands in for WebRTC's Java API class org.webrtc.GlShader (no GL here).
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

/**
 * A shader program from vertex and fragment source. Without GL nothing is compiled: each
 * attribute or uniform name gets its own location number, the same one on every ask.
 */
public class GlShader {
    private final Map<String, Integer> locations = new HashMap<>();

    /**
     * Both sources are ignored here, so no program is ever built; WebRTC's GlShader compiles and
     * links them and throws on failure.
     */
    public GlShader(String vertexSource, String fragmentSource) {
    }

    public int getAttribLocation(String label) {
        return location(label);
    }

    public int getUniformLocation(String label) {
        return location(label);
    }

    private int location(String label) {
        Integer location = locations.get(label);
        if (location == null) {
            location = locations.size();
            locations.put(label, location);
        }
        return location;
    }

    public void useProgram() {
    }
}
