/*
 * Picks a simulcast bitrate threshold from the frame's pixel count. It returns 1,350,000 from
 * 1920x1080 pixels up, 900,000 from 1280x720 up, and otherwise logs a warning and returns 0.
 */
package com.qiniu.droid.rtc.util;

import org.webrtc.Logging;

public class SimulcastUtil {
    private static final int SIMULCAST_THRESHOLD_BITRATE_1080P = 1350000;
    private static final int SIMULCAST_THRESHOLD_BITRATE_720P = 900000;
    private static final int RESOLUTION_1080P = 2073600;     // 1920 x 1080
    private static final int RESOLUTION_720P = 921600;       // 1280 x 720

    public static int getSimulcastBitrate(int width, int height) {
        // Compares areas, not sides: 1080x1920 counts as 1080p, and 1600x900 (1,440,000 pixels)
        // counts as 720p.
        if (width * height >= RESOLUTION_1080P) {
            return SIMULCAST_THRESHOLD_BITRATE_1080P;
        } else if (width * height >= RESOLUTION_720P) {
            return SIMULCAST_THRESHOLD_BITRATE_720P;
        }
        Logging.w("SimulcastUtil", "unexpected resolution for multistream " + width + "x" + height);
        return 0;
    }
}
