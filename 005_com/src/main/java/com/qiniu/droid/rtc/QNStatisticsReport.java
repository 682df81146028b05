/*
 * Holds quality statistics for one track of one user. Fixed public fields carry bitrate, loss
 * rate, frame rate, size, RTT and grade, and an optional map carries extra stats keyed by the
 * string constants declared in the class. putExtraStat creates that map lazily, so getExtraStats
 * returns null until the first put. toQosJsonObject writes track id, lower-cased kind, RTT and the
 * loss rate matching the kind. toString renders the video and audio numbers for logging.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.util.JsonUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 流上数据上报数据结构
 */
public class QNStatisticsReport {
    /**
     * 推流时的音频数据重复包数
     * 接收 \ 推流
     */
    public static final String AUDIO_RED_COUNT = "audio_red_count";

    /**
     * 上行总带宽
     */
    public long uplinkBandwidthBitrate;
    /**
     * 用户 ID
     */
    public String userId;
    /**
     * Track ID
     */
    public String trackId;
    /**
     * 视频码率，单位 bps
     */
    public int videoBitrate;
    /**
     * 视频丢包率
     */
    public int videoPacketLostRate;
    /**
     * 视频帧率
     */
    public int frameRate;
    /**
     * 视频宽度
     */
    public int width;
    /**
     * 视频高度
     */
    public int height;
    /**
     * 音频码率，单位 bps
     */
    public int audioBitrate;
    /**
     * 音频丢包率
     */
    public int audioPacketLostRate;
    /**
     * 全局 RTT
     */
    public int rtt;
    /**
     * 推流数据质量
     */
    public QNNetworkGrade networkGrade;
    /**
     * 轨道类型
     */
    public QNTrackKind trackKind;
    /**
     * 接收时的此次网络质量监测耗时，单位 ms
     * 接收
     */
    public long messageTookTimeMs;
    /**
     * 视频源对应的 profile
     * 接收 \ 推流
     */
    public QNTrackProfile mProfile;
    /**
     * Null until putExtraStat is first called; entries are never removed here, and putting an
     * existing key again replaces its value.
     */
    private Map<String, Object> extraStats;

    public void putExtraStat(@ExtraStats String key, Object value) {
        if (extraStats == null) {
            extraStats = new HashMap<>();
        }
        extraStats.put(key, value);
    }

    /**
     * trackKind must be set, because name() and equals are called on it directly and a null kind
     * throws NullPointerException. lostRate takes videoPacketLostRate for VIDEO and
     * audioPacketLostRate for every other kind, e.g. AUDIO with audioPacketLostRate 3 gives
     * lostRate 3.
     */
    public JSONObject toQosJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "track", trackId);
        JsonUtils.put(jsonObject, "kind", trackKind.name().toLowerCase(Locale.ENGLISH));
        JsonUtils.put(jsonObject, "rtt", rtt);
        JsonUtils.put(jsonObject, "lostRate",
                trackKind.equals(QNTrackKind.VIDEO) ? videoPacketLostRate : audioPacketLostRate);
        return jsonObject;
    }

    /**
     * Returns the internal map itself, not a copy, or null if nothing was ever put; changes made
     * through it change this report.
     */
    public Map<String, Object> getExtraStats() {
        return extraStats;
    }

    /**
     * Returns null when no extras exist, when the key is absent and when the key maps to null, so
     * callers cannot tell these cases apart.
     */
    public Object getValueFromExtra(@ExtraStats String key) {
        if (extraStats != null) {
            if (extraStats.get(key) != null) {
                return extraStats.get(key);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Video values come first as bitrate, loss rate, frame rate, width, height, then audio as
        // bitrate, loss rate, e.g. u1: [500000,2,15,640,480], [64000,0]; a null userId prints as
        // null.
        return userId + ": [" + videoBitrate + "," + videoPacketLostRate + "," + frameRate + "," + width + "," + height + "]" +
                ", [" + audioBitrate + "," + audioPacketLostRate + "]";
    }

    /**
     * Source retention means the marker is dropped at compile time; it only documents which String
     * parameters expect one of the key constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ExtraStats {
    }

    /**
     * 反映目前视频编码器累计丢弃的帧数
     */
    public static final String ENCODER_DROP_FRAMES = "encoder_dropped_frames";

    /**
     * 音频轨道音量
     * 接收
     */
    public static final String TRACK_AUDIO_VOLUME = "track_audio_volume";

    /**
     * 反映目前视频编码累计丢弃的采集帧数
     */
    public static final String CAPTURE_DROP_FRAMES = "capture_dropped_frames";

    /**
     * 音频接收时总的丢包隐藏采样数
     * 接收
     */
    public static final String AUDIO_SAMPLES_CONCEALED = "total_samples_concealed";

    /**
     * 反映目前因码率限制累计丢弃的帧数
     */
    public static final String RATE_LIMIT_DROP_FRAMES = "rate_limiter_dropped_frames";

    /**
     * 接收时卡顿的总时长，统计接收到的视频中所有卡顿的时长之和。
     * 接收
     */
    public static final String VIDEO_FREEZES_DURATION = "total_freezes_duration";

    /**
     * 推流时总计编码帧数
     * 推流
     */
    public static final String FRAME_ENCODED = "frame_encoded";

    /**
     * PLI 包数
     */
    public static final String PLI_COUNT = "pli_count";

    /**
     * 反映目前的采集帧率
     */
    public static final String INPUT_FRAMERATE = "input_framerate";

    /**
     * 接收时视频帧的总时长
     * 接收
     */
    public static final String VIDEO_TOTAL_DURATION = "total_frame_duration";

    /**
     * 抖动缓冲延迟
     * 接收 \ 推流
     */
    public static final String JITTER_BUFFER_DELAY = "jitter_buffer_delay";

    /**
     * 接收时总的接收包数
     * 接收
     */
    public static final String PACKETS_RECEIVED = "packets_received";

    /**
     * 推流时发送的 FEC 包数
     */
    public static final String FEC_PKTS_SENT = "fec_pkts_sent";

    /**
     * 推流时总的发送字节数
     * 推流
     */
    public static final String BYTES_SENT = "bytes_sent";

    /**
     * 接收时总的接收字节数
     * 接收
     */
    public static final String BYTES_RECEIVED = "bytes_received";

    /**
     * 反映目前视频编码线程的平均耗时
     */
    public static final String ENCODE_AVG_TIME = "encode_avg_time";

    /**
     * FIR 包数
     */
    public static final String FIR_COUNT = "fir_count";

    /**
     * 接收时收到的 FEC 包数
     * 接收
     */
    public static final String FEC_PKTS_RECEIVED = "fec_pkts_received";

    /**
     * 音频接收时总的采样数
     * 接收
     */
    public static final String AUDIO_SAMPLES_RECEIVED = "total_samples_received";

    /**
     * 推流时总的发送包数
     * 推流
     */
    public static final String PACKETS_SENT = "packets_sent";

    /**
     * 推流时使用的编码器
     * 推流
     */
    public static final String ENCODER_NAME = "encoder_name";

    /**
     * NACK 包数
     */
    public static final String NACK_COUNT = "nack_count";

    /**
     * 接收时总计解码帧数
     * 接收
     */
    public static final String FRAME_DECODED = "frame_decoded";

    /**
     * 接收时解码耗时
     * 接收
     */
    public static final String DECODE_COST_TIME = "decode_cost_time";

    /**
     * 接收时使用的解码器
     * 接收
     */
    public static final String DECODER_NAME = "decoder_name";
}
