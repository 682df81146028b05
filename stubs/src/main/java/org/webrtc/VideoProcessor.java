// Stands in for WebRTC's Java API class org.webrtc.VideoProcessor.
package org.webrtc;

/**
 * Frame processing between a capturer and a video source.
 */
public interface VideoProcessor {

    /** What the source asks for: a crop, a scale, a new timestamp, or dropping the frame. */
    class FrameAdaptationParameters {
        public final int cropX;
        public final int cropY;
        public final int cropWidth;
        public final int cropHeight;
        public final int scaleWidth;
        public final int scaleHeight;
        public final long timestampNs;
        public final boolean drop;

        public FrameAdaptationParameters(int cropX, int cropY, int cropWidth, int cropHeight,
                                         int scaleWidth, int scaleHeight, long timestampNs, boolean drop) {
            this.cropX = cropX;
            this.cropY = cropY;
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
            this.scaleWidth = scaleWidth;
            this.scaleHeight = scaleHeight;
            this.timestampNs = timestampNs;
            this.drop = drop;
        }
    }

    /**
     * A new frame (with its own reference) cropped and scaled as asked, or null when the
     * parameters say drop.
     */
    static VideoFrame applyFrameAdaptationParameters(VideoFrame frame, FrameAdaptationParameters parameters) {
        if (parameters.drop) {
            return null;
        }
        final VideoFrame.Buffer adaptedBuffer = frame.getBuffer().cropAndScale(parameters.cropX,
                parameters.cropY, parameters.cropWidth, parameters.cropHeight, parameters.scaleWidth,
                parameters.scaleHeight);
        return new VideoFrame(adaptedBuffer, frame.getRotation(), parameters.timestampNs);
    }
}
