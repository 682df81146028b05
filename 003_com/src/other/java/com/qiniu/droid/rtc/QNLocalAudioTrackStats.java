/*
 * Plain holder for one sample of local audio upload statistics. Its public fields are set
 * directly, and toString prints all three for logging.
 */
package com.qiniu.droid.rtc;

/**
 * <p>
 * 本地音频流数据
 * </p>
 */
public class QNLocalAudioTrackStats {

    /**
     * 上行发送音频码率
     */
    public int uplinkBitrate;

    /**
     * 上行往返时延
     */
    public int uplinkRTT;

    /**
     * 上行丢包率
     */
    public int uplinkLostRate;

    @Override
    public String toString() {
        return "QNLocalAudioTrackStats{" +
                "uplinkBitrate=" + uplinkBitrate +
                ", uplinkRTT=" + uplinkRTT +
                ", uplinkLostRate=" + uplinkLostRate +
                '}';
    }
}
