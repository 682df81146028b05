/*
 * Base for local and remote tracks. It adds setters for id, user, kind and subscription configs to
 * QNTrackInfo, holds one video and one audio renderer per track, and keeps a per-SSRC history that
 * turns the cumulative counters of WebRTC RTCStats into rates. getStatisticsReport takes two stats
 * entries for one SSRC, gets or creates its StatsHistory, and lets buildStatsReport compute
 * bitrate, loss rate and frame rate from deltas while it updates the history. It then adds the
 * fields that depend on the kind. release clears the renderer hooks and the history; subclasses
 * call it from their own release. Static getters read typed values out of the stats member maps
 * and fall back to defaults.
 */
package com.qiniu.droid.rtc.room;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNAudioVolumeCallback;
import com.qiniu.droid.rtc.QNRemoteAudioCallback;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.QNTrackSubConfiguration;
import com.qiniu.droid.rtc.processing.StatsHistory;
import com.qiniu.droid.rtc.renderer.audio.AudioRenderer;
import com.qiniu.droid.rtc.renderer.video.VideoFrameRenderer;
import com.qiniu.droid.rtc.util.HashUtils;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.Logging;
import org.webrtc.RTCStats;
import org.webrtc.VideoSink;

public class RtcTrackInfo
        extends QNTrackInfo {

    /**
     * Created with the object so subclasses can attach them as sinks in their constructor or
     * attachTrack.
     */
    private VideoFrameRenderer videoRenderer = new VideoFrameRenderer();
    private AudioRenderer audioRenderer = new AudioRenderer();

    /**
     * Keyed by SSRC; stats without an ssrc member read as 0, so such entries share one history
     * under key 0.
     */
    private Map<Long, StatsHistory> statsHistory = new HashMap<>();

    RtcTrackInfo() {
    }

    public void setTrackId(String trackId) {
        this.mTrackId = trackId;
    }

    /**
     * Also hands the user id and this track to the audio renderer so its callbacks can name the
     * source.
     */
    public void setUserId(String userId) {
        this.mUserId = userId;
        if (audioRenderer != null) {
            audioRenderer.setUserId(this.mUserId);
            audioRenderer.setTrackInfo(this);
        }
    }

    VideoFrameRenderer getVideoRenderer() {
        return videoRenderer;
    }

    AudioRenderer getAudioRenderer() {
        return audioRenderer;
    }

    public void setConfigures(List<QNTrackSubConfiguration> configs) {
        this.mConfigures = configs;
    }

    /**
     * Flags each config whose profile equals the argument and clears all the others, so no match
     * leaves nothing chosen; a null list is skipped.
     */
    public void selectProfile(QNTrackProfile profile) {
        for (int i = 0; mConfigures != null && i < mConfigures.size(); i++) {
            boolean isChosen = mConfigures.get(i).getProfile().equals(profile);
            ((SubscribeConfig) mConfigures.get(i)).setChosen(isChosen);
        }
    }

    public void addVideoSink(VideoSink sink) {
        if (videoRenderer != null) {
            // release passes null here to detach whatever sink was set.
            videoRenderer.setSink(sink);
        }
    }

    public void setRemoteAudioCallback(QNRemoteAudioCallback callback) {
        if (audioRenderer != null) {
            audioRenderer.setRemoteAudioCallback(callback);
        }
    }

    public void setAudioVolumeCallback(QNAudioVolumeCallback callback) {
        if (audioRenderer != null) {
            audioRenderer.setAudioVolumeCallback(callback);
        }
    }

    /**
     * Drops the sink and every audio callback, then empties the SSRC history, so later stats start
     * from a first sample again.
     */
    protected void release() {
        if (videoRenderer != null) {
            videoRenderer.setSink(null);
        }
        if (audioRenderer != null) {
            audioRenderer.setRemoteAudioCallback(null);
            audioRenderer.setAudioVolumeCallback(null);
            audioRenderer.setTrackInfo(null);
        }
        statsHistory.clear();
    }

    void setTrackKind(QNTrackKind kind) {
        this.mTrackKind = kind;
    }

    @Override
    public boolean equals(Object o) {
        // Equality by track id alone; LocalTrack and RemoteTrack replace this with their own
        // identity rules.
        if (mTrackId == null) {
            return false;
        }
        if (o instanceof RtcTrackInfo) {
            return mTrackId.equals(((RtcTrackInfo) o).mTrackId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return HashUtils.hash(23, mTrackId);
    }

    // Returns null for the first sample of an ssrc, since rates need a previous sample.
    public QNStatisticsReport getStatisticsReport(RTCStats prev, RTCStats next) {

        // prev supplies kind, frame size, audio level, jitter buffer delay and remoteSource; next
        // supplies ssrc and the counters.
        Map<String, Object> preItems = prev.getMembers();
        Map<String, Object> nexItems = next.getMembers();
        Long ssrc = getLongValue(nexItems, "ssrc");

        StatsHistory history;
        if (statsHistory.containsKey(ssrc)) {
            history = statsHistory.get(ssrc);
        } else {
            history = new StatsHistory();
            statsHistory.put(ssrc, history);
        }

        QNStatisticsReport report = new QNStatisticsReport();
        report.userId = getUserId();
        report.trackId = getTrackId();
        report.trackKind = getTrackKind();

        // Chooses received counters for remote streams and sent counters for local ones, here and
        // in buildStatsReport.
        boolean remoteSource = getBooleanValue(preItems, "remoteSource");

        // Null here means no bytes have been counted yet or a stats entry was missing.
        QNStatisticsReport temp = buildStatsReport(prev, next, history, remoteSource);
        if (temp == null) {
            return null;
        }

        String kind = getStringValue(preItems, "kind");

        if ("video".equals(kind)) {
            // A local video SSRC with no registered layer gets no report, and the check also keeps
            // the getLayer call further down non-null.
            if (this instanceof LocalTrack && ((LocalTrack) this).getLayer(ssrc) == null) {
                Logging.w("RTCTrackInfo", "unexpected video output ssrc " + ssrc);
                return null;
            }
            // Width and height come from prev and are replaced by next's values when positive;
            // prev 640x360 with next 1280x0 gives 1280x360, and 0x0 drops the report.
            report.width = (int) getLongValue(preItems, "frameWidth");
            report.height = (int) getLongValue(preItems, "frameHeight");
            if (getLongValue(nexItems, "frameWidth") > 0) {
                report.width = (int) getLongValue(nexItems, "frameWidth");
            }
            if (getLongValue(nexItems, "frameHeight") > 0) {
                report.height = (int) getLongValue(nexItems, "frameHeight");
            }
            if (report.width == 0 && report.height == 0) {
                return null;
            }
            report.videoBitrate = temp.videoBitrate;
            report.frameRate = temp.frameRate;
            report.videoPacketLostRate = temp.videoPacketLostRate;
            if (this instanceof LocalTrack) {
                report.mProfile = ((LocalTrack) this).getLayer(ssrc).profile;
            }

            report.putExtraStat("nack_count", (int) getLongValue(nexItems, "nackCount"));
            report.putExtraStat("fir_count", (int) getLongValue(nexItems, "firCount"));
            report.putExtraStat("pli_count", (int) getLongValue(nexItems, "pliCount"));
            if (remoteSource) {
                report.putExtraStat("frame_decoded", (int) getLongValue(nexItems, "framesDecoded"));
            } else {
                report.putExtraStat("frame_encoded", (int) getLongValue(nexItems, "framesEncoded"));
            }
        } else if ("audio".equals(kind)) {
            report.audioBitrate = temp.audioBitrate;
            report.audioPacketLostRate = temp.audioPacketLostRate;
            // A missing audio level is reported as 0.
            Double audioLevel = getDoubleValue(preItems, "audioLevel");
            report.putExtraStat("track_audio_volume", audioLevel == null ? 0 : audioLevel);
            if (remoteSource) {
                Double jitterBufferDelay = getDoubleValue(preItems, "jitterBufferDelay");
                report.putExtraStat("jitter_buffer_delay", jitterBufferDelay == null ? 0 : jitterBufferDelay.intValue());
            }
        }

        if (remoteSource) {
            BigInteger value = getBigIntegerValue(nexItems, "bytesReceived");
            report.putExtraStat("bytes_received", value == null ? 0 : value.intValue());
        } else {
            BigInteger value = getBigIntegerValue(nexItems, "bytesSent");
            report.putExtraStat("bytes_sent", value == null ? 0 : value.intValue());
        }
        // Read as an Integer; a missing key or a value of another type gives 0.
        report.rtt = getIntValue(nexItems, "googRtt");

        // The timestamp moves forward only here, after buildStatsReport has used the old one. The
        // first call for an SSRC finds 0 and returns null, and the early returns above skip this
        // step, so the next interval runs from the last sample that got this far.
        long lastTimeSent = history.lastTimestamp;
        history.lastTimestamp = System.currentTimeMillis();

        return lastTimeSent > 0 ? report : null;
    }

    private QNStatisticsReport buildStatsReport(RTCStats prev, RTCStats next, StatsHistory history, boolean remoteStream) {
        // Returns null before touching history when either entry is missing or no bytes have been
        // counted.
        if (prev == null || next == null) {
            return null;
        }
        QNStatisticsReport stats = new QNStatisticsReport();

        Map<String, Object> nexItems = next.getMembers();
        int packetsLost;
        long packets;
        long nowBytes;
        if (remoteStream) {
            packetsLost = getIntValue(nexItems, "packetsLost");
            packets = getLongValue(nexItems, "packetsReceived");
            BigInteger bytesReceived = getBigIntegerValue(nexItems, "bytesReceived");
            nowBytes = bytesReceived != null ? bytesReceived.longValue() : 0;
        } else {
            packetsLost = getIntValue(nexItems, "packetsLost");
            packets = getLongValue(nexItems, "packetsSent");
            BigInteger bytesSent = getBigIntegerValue(nexItems, "bytesSent");
            nowBytes = bytesSent != null ? bytesSent.longValue() : 0;
        }

        // On the first sample lastTimestamp is 0, so the interval is the whole clock value and the
        // rates are near zero, but that report is thrown away. The floor of 1 keeps the divisions
        // from hitting zero.
        long intervalMs = System.currentTimeMillis() - history.lastTimestamp;
        intervalMs = Math.max(1, intervalMs);
        if (nowBytes == 0) {
            return null;
        }

        // mediaType from next picks the bitrate and loss branch; frame rate below follows the kind
        // from prev instead.
        String kind = getStringValue(nexItems, "mediaType");

        if ("video".equals(kind)) {
            // For example 125000 more bytes over 1000 ms gives 8 * 1000 * 125000 / 1000 = 1000000
            // bps.
            stats.videoBitrate = calcBitrate(nowBytes, history.lastVideoBytes, intervalMs);
            history.lastVideoBytes = nowBytes;
        } else if ("audio".equals(kind)) {
            stats.audioBitrate = calcBitrate(nowBytes, history.lastAudioBytes, intervalMs);
            history.lastAudioBytes = nowBytes;
        }

        if ("video".equals(kind)) {
            stats.videoPacketLostRate = calcPacketLossRate(packetsLost, packets, history.lastVideoLost, history.lastVideoPackets);
            // The lost baseline only moves up, so a falling lost counter leaves it in place and
            // calcPacketLossRate clamps the difference to 0.
            if (packetsLost >= history.lastVideoLost) {
                history.lastVideoLost = packetsLost;
            }
            history.lastVideoPackets = packets;
        } else {
            stats.audioPacketLostRate = calcPacketLossRate(packetsLost, packets, history.lastAudioLost, history.lastAudioPackets);
            if (packetsLost >= history.lastAudioLost) {
                history.lastAudioLost = packetsLost;
            }
            history.lastAudioPackets = packets;
        }

        Map<String, Object> preItems = prev.getMembers();
        String mediaType = getStringValue(preItems, "kind");
        if ("video".equals(mediaType)) {
            long frames;
            if (remoteStream) {
                // Remote video counts framesReceived from prev; local video prefers next's
                // framesSent when positive and otherwise uses prev's.
                frames = getLongValue(preItems, "framesReceived");
            } else {
                frames = getLongValue(preItems, "framesSent");
                frames = getLongValue(nexItems, "framesSent") > 0 ? getLongValue(nexItems, "framesSent") : frames;
            }
            stats.frameRate = calcFrameRate(frames, history.lastFrames, intervalMs);
            history.lastFrames = frames;
        }
        return stats;
    }

    // Frames per second over the interval; a counter reset counts from zero.
    private static int calcFrameRate(long frames, long lastFrames, long lastMilli) {
        // Example: 300 frames after 270 over 1000 ms gives 30 fps. When the counter falls below
        // the last value the current count is used as the difference.
        if (lastMilli < 0) {
            return (int) frames;
        }
        long frameRateDiff = frames - lastFrames;
        frameRateDiff = frameRateDiff < 0 ? frames : frameRateDiff;
        return (int) (1000 * frameRateDiff / lastMilli);
    }

    // Bits per second from a byte counter over an interval in milliseconds.
    private static int calcBitrate(long bytes, long lastBytes, long lastMilli) {
        // For example 250000 more bytes over 2000 ms gives 8 * 1000 * 250000 / 2000 = 1000000. A
        // counter that went backwards is taken as counting from zero.
        if (lastMilli < 0) {
            return (int) (8 * 1000 * bytes);
        }
        long bytesDiff = bytes - lastBytes;
        bytesDiff = bytesDiff < 0 ? bytes : bytesDiff;
        return (int) (8 * 1000 * bytesDiff / lastMilli);
    }

    // Percentage of packets lost since the previous sample.
    private static int calcPacketLossRate(long packetsLost, long packets, long lastPacketLost, long lastPackets) {
        // Lost packets are added to the denominator: lost 100 to 105 with packets 1000 to 1095
        // gives 5 / (95 + 5) = 5 percent. With no change in either, the float 0 / 0 is NaN and the
        // int cast yields 0.
        float packetLostDiff = Math.max(0, packetsLost - lastPacketLost);
        float packetsDiff = packets - lastPackets;
        packetsDiff = packetsDiff < 0 ? packets : packetsDiff;
        return (int) (100 * (packetLostDiff / (packetsDiff + packetLostDiff)));
    }

    static RtcTrackInfo findMatchingTrack(@NonNull Collection<RtcTrackInfo> currentTracks, LocalTrack localTrack) {
        // Matches by track id; returns null for a null local track, an empty id or no match, skips
        // null entries and returns the first match.
        if (localTrack == null || TextUtils.isEmpty(localTrack.getTrackId())) {
            return null;
        }

        for (RtcTrackInfo remoteTrack : currentTracks) {
            if (remoteTrack == null) {
                continue;
            }
            if (localTrack.getTrackId().equals(remoteTrack.getTrackId())) {
                return remoteTrack;
            }
        }
        return null;
    }

    /**
     * Each getter returns a default (false, 0 or null) for a null map or missing key, and also
     * logs a warning when the stored value has another type. getIntValue accepts only Integer, so
     * a Long value reads as 0.
     */
    public static boolean getBooleanValue(Map<String, Object> items, String key) {
        boolean b = false;
        if (items != null && items.containsKey(key)) {
            Object value = items.get(key);
            if (value instanceof Boolean) {
                b = (Boolean) value;
            } else {
                Logging.w("RTCTrackInfo", "getBoolValueFromStatsMap() type error for key " + key);
            }
        }
        return b;
    }

    public static long getLongValue(Map<String, Object> items, String key) {
        long ret = 0;
        if (items != null && items.containsKey(key)) {
            Object value = items.get(key);
            if (value instanceof Long) {
                ret = (long) value;
            } else {
                Logging.w("RTCTrackInfo", "getLongValueFromStatsMap() type error for key " + key);
            }
        }
        return ret;
    }

    public static int getIntValue(Map<String, Object> items, String key) {
        int ret = 0;
        if (items != null && items.containsKey(key)) {
            Object value = items.get(key);
            if (value instanceof Integer) {
                ret = (int) value;
            } else {
                Logging.w("RTCTrackInfo", "getIntValueFromStatsMap() type error for key " + key);
            }
        }
        return ret;
    }

    @Nullable
    public static String getStringValue(Map<String, Object> items, String key) {
        String ret = null;
        if (items != null && items.containsKey(key)) {
            Object value = items.get(key);
            if (value instanceof String) {
                ret = (String) value;
            } else {
                Logging.w("RTCTrackInfo", "getStringValueFromStatsMap() type error for key " + key);
            }
        }
        return ret;
    }

    public static BigInteger getBigIntegerValue(Map<String, Object> items, String key) {
        BigInteger ret = null;
        if (items != null && items.containsKey(key)) {
            Object value = items.get(key);
            if (value instanceof BigInteger) {
                ret = (BigInteger) value;
            } else {
                Logging.w("RTCTrackInfo", "BigInteger() type error for key " + key);
            }
        }
        return ret;
    }

    public static Double getDoubleValue(Map<String, Object> items, String key) {
        Double ret = null;
        if (items != null && items.containsKey(key)) {
            Object value = items.get(key);
            if (value instanceof Double) {
                ret = (Double) value;
            } else {
                Logging.w("RTCTrackInfo", "getDoubleValueFromStatsMap() type error for key " + key);
            }
        }
        return ret;
    }
}
