/*
 * Mutable per-track statistics for one user, as delivered to the statistics callbacks of the event
 * listener. Public fields carry video and audio bitrate, packet loss, frame size, frame rate,
 * round-trip time and network grade. Optional metrics go into a lazily created map keyed by the
 * string constants. toQosJsonObject builds a small QoS object, picking the loss rate by track
 * kind, and toString prints a compact summary.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.util.JsonUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QNStatisticsReport {

    /**
     * Keys for the extra-stats map; the ExtraStats marker on putExtraStat's key documents that
     * these constants are expected.
     */
    public static final String NACK_COUNT = "nack_count";
    public static final String FIR_COUNT = "fir_count";
    public static final String PLI_COUNT = "pli_count";
    public static final String TRACK_AUDIO_VOLUME = "track_audio_volume";
    public static final String JITTER_BUFFER_DELAY = "jitter_buffer_delay";
    public static final String BYTES_SENT = "bytes_sent";
    public static final String BYTES_RECEIVED = "bytes_received";
    public static final String FRAME_ENCODED = "frame_encoded";
    public static final String FRAME_DECODED = "frame_decoded";

    /**
     * 需要额外统计。请访问 QNStatisticsReport 的 getExtraStats 进行获取
     * 注意：获取之后注意 null 判断
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ExtraStats {
    }

    /**
     * Printed first by toString; a null value prints as "null".
     */
    public String userId;

    /**
     * 统计 track ID
     */
    public String trackId;

    /**
     * 下行流的 Track 类型
     */
    public QNTrackKind trackKind;

    public int videoBitrate;

    public int videoPacketLostRate;

    public int width;

    public int height;

    public int frameRate;

    public int audioBitrate;

    public int audioPacketLostRate;

    /**
     * 往返时延
     */
    public int rtt;

    /**
     * 网络评级
     */
    public int networkGrade;

    /**
     * 不同 Track 类型的发布配置
     */
    public QNTrackProfile mProfile;

    /**
     * 扩展指标
     */
    private Map<String, Object> extraStats;

    /**
     * The map is created on the first put, so getExtraStats returns null until a value is stored.
     * Putting the same key again replaces the earlier value.
     */
    public void putExtraStat(@ExtraStats String key, Object value) {
        if (extraStats == null) {
            extraStats = new HashMap<>();
        }
        extraStats.put(key, value);
    }

    /**
     * 获取 Qos 数据
     */
    public JSONObject toQosJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "track", trackId);
        // trackKind must be set before this call, because name() is called on it; for example,
        // VIDEO becomes "video".
        JsonUtils.put(jsonObject, "kind", trackKind.name().toLowerCase());
        JsonUtils.put(jsonObject, "rtt", rtt);
        // VIDEO reports the video loss rate, and every other kind reports the audio loss rate; for
        // example, VIDEO with videoPacketLostRate 5 gives lostRate 5.
        JsonUtils.put(jsonObject, "lostRate", trackKind.equals(QNTrackKind.VIDEO) ? videoPacketLostRate : audioPacketLostRate);
        return jsonObject;
    }

    /**
     * 获取额外统计数据
     * 注意：获取之后注意 null 判断
     */
    public Map<String, Object> getExtraStats() {
        // Returns the internal map itself, so changes made by the caller show in this report.
        return extraStats;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The video group is ordered bitrate, loss, frame rate, width, height. For example, user
        // u1 with 800, 2, 20, 640, 480 and audio 64, 0 gives "u1: [800,2,20,640,480], [64,0]".
        builder.append(userId).append(": ").append("[").append(videoBitrate)
                .append(",").append(videoPacketLostRate).append(",").append(frameRate)
                .append(",").append(width).append(",").append(height).append("]")
                .append(", ")
                .append("[").append(audioBitrate).append(",").append(audioPacketLostRate).append("]");
        return builder.toString();
    }
}
