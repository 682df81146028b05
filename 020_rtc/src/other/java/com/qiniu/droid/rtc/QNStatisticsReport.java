/*
 * Holds the statistics for one track: fixed public fields, plus an optional map of extra values
 * keyed by the string constants near the end of the class. Callers fill the fields and call
 * putExtraStat, then read the data back through toQosJsonObject, getExtraStats, getValueFromExtra
 * or toString.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.utils.JsonFieldWriter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用于表示每个 QNTrack 对应的统计信息。
 */
public class QNStatisticsReport {
    /**
     * 该 track 对应的 {@code userID}。
     */
    public String userId;
    /**
     * 该 track 对应的 {@code trackID}。
     */
    public String trackId;
    /**
     * 该 track 类型。
     */
    public QNTrackKind trackKind;
    /**
     * RTT 表征 SDK 当前网络状态。
     */
    public int rtt;
    /**
     * 当前视频码率。
     */
    public int videoBitrate;
    /**
     * 当前视频丢包率。
     */
    public int videoPacketLostRate;
    /**
     * 当前视频帧率。
     */
    public int frameRate;
    /**
     * 当前视频宽度。
     */
    public int width;
    /**
     * 当前视频高度。
     */
    public int height;
    /**
     * 当前音频码率。
     */
    public int audioBitrate;
    /**
     * 当前音频丢包率。
     */
    public int audioPacketLostRate;
    /**
     * 上行带宽评估。
     */
    public long uplinkBandwidthBitrate;
    /**
     * 消息发送中转调用服务的业务处理时间。
     */
    public long messageTookTimeMs;
    /**
     * 当前网络质量。
     */
    public QNNetworkGrade networkGrade;

    public QNTrackProfile mProfile;

    /**
     * Stays null until the first putExtraStat call, so a report that never received extra values
     * has no map at all.
     */
    private Map<String, Object> extraStats;

    /**
     * Creates the map on first use; a repeated key overwrites the earlier value.
     */
    public void putExtraStat(String k, Object v) {
        if (extraStats == null) {
            extraStats = new HashMap<>();
        }
        extraStats.put(k, v);
    }

    /**
     * Builds a small JSON object with track ID, kind, RTT and one loss rate, written through
     * JsonFieldWriter; trackKind must be set before this is called, because the next lines
     * dereference it.
     */
    public JSONObject toQosJsonObject() {
        JSONObject qos = new JSONObject();
        JsonFieldWriter.put(qos, "track", trackId);
        // The enum constant name is lowercased, so VIDEO is written as "video".
        JsonFieldWriter.put(qos, "kind", trackKind.name().toLowerCase());
        JsonFieldWriter.put(qos, "rtt", rtt);
        // Exactly one loss rate is reported: a VIDEO track gives videoPacketLostRate, and every
        // other kind gives audioPacketLostRate.
        JsonFieldWriter.put(qos, "lostRate", trackKind.equals(QNTrackKind.VIDEO) ? videoPacketLostRate : audioPacketLostRate);
        return qos;
    }

    /**
     * Returns the live map itself, or null if putExtraStat was never called, so callers must check
     * for null.
     */
    public Map<String, Object> getExtraStats() {
        return extraStats;
    }

    /**
     * Returns null in three cases: there is no map, the key is absent, or the key maps to null.
     */
    public Object getValueFromExtra(String key) {
        if (extraStats != null && extraStats.get(key) != null) {
            return extraStats.get(key);
        }
        return null;
    }

    @Override
    public String toString() {
        // Prints video values as [bitrate, loss, fps, width, height] and audio values as [bitrate,
        // loss].
        return userId + ": "
                + "[" + videoBitrate + "," + videoPacketLostRate + "," + frameRate + "," + width + "," + height + "],"
                + " [" + audioBitrate + "," + audioPacketLostRate + "]";
    }

    /**
     * extraStats 中使用的键
     */
    public static final String NACK_COUNT = "nack_count";
    public static final String FIR_COUNT = "fir_count";
    public static final String PLI_COUNT = "pli_count";
    public static final String TRACK_AUDIO_VOLUME = "track_audio_volume";
    public static final String JITTER_BUFFER_DELAY = "jitter_buffer_delay";
    public static final String AUDIO_RED_COUNT = "audio_red_count";
    public static final String AUDIO_SAMPLES_RECEIVED = "total_samples_received";
    public static final String AUDIO_SAMPLES_CONCEALED = "total_samples_concealed";
    public static final String BYTES_SENT = "bytes_sent";
    public static final String PACKETS_SENT = "packets_sent";
    public static final String BYTES_RECEIVED = "bytes_received";
    public static final String PACKETS_RECEIVED = "packets_received";
    public static final String FRAME_ENCODED = "frame_encoded";
    public static final String FRAME_DECODED = "frame_decoded";
    public static final String FEC_PKTS_SENT = "fec_pkts_sent";
    public static final String FEC_PKTS_RECEIVED = "fec_pkts_received";
    public static final String INPUT_FRAMERATE = "input_framerate";
    public static final String CAPTURE_DROP_FRAMES = "capture_dropped_frames";
    public static final String ENCODER_DROP_FRAMES = "encoder_dropped_frames";
    public static final String RATE_LIMIT_DROP_FRAMES = "rate_limiter_dropped_frames";
    public static final String ENCODER_NAME = "encoder_name";
    public static final String ENCODE_AVG_TIME = "encode_avg_time";
    public static final String VIDEO_FREEZES_DURATION = "total_freezes_duration";
    public static final String VIDEO_TOTAL_DURATION = "total_frame_duration";
    public static final String DECODER_NAME = "decoder_name";
    public static final String DECODE_COST_TIME = "decode_cost_time";

    /**
     * Source retention means the annotation is dropped at compile time and has no effect at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ExtraStats {
    }
}
