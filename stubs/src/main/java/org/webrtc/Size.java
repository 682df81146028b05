// Stands in for WebRTC's Java API class org.webrtc.Size (type only: no camera here reports a size).
package org.webrtc;

/**
 * A width and height.
 */
public class Size {
}
