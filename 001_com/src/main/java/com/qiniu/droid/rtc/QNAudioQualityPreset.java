/*
 * Holds ready-made audio quality values to pass where a QNAudioQuality is expected.
 */
package com.qiniu.droid.rtc;

public class QNAudioQualityPreset {
    /**
     * 16 kHz, mono, 16 bit, 24 kbps.
     */
    public static final QNAudioQuality LOW = new QNAudioQuality(16000, 1, 16, 24);
}
