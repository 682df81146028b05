/*
 * Implements track operations and per-track statistics on top of WebRTC. Playback, volume and
 * audio-data requests are routed by runtime type: local tracks go to the RTCCore capture side,
 * while remote tracks go to RTCCore per-track calls or to this track's own video and audio
 * renderers. computeStatistics turns a pair of WebRTC stats objects (track and RTP) into a
 * QNStatisticsReport. It keeps one TrackStatsState per SSRC so that bitrate, frame rate and
 * smoothed loss come from differences between successive samples. The static getters read typed
 * members out of those stats maps and fall back to 0, false or null. release() detaches renderer
 * callbacks and drops all per-SSRC state.
 */
package com.qiniu.droid.rtc.track;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNAudioDataCallback;
import com.qiniu.droid.rtc.QNAudioVolumeCallback;
import com.qiniu.droid.rtc.QNRemoteAudioCallback;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.QNTrackSubConfiguration;
import com.qiniu.droid.rtc.QNVideoDataCallback;
import com.qiniu.droid.rtc.core.RTCCore;
import com.qiniu.droid.rtc.core.TrackStatsState;
import com.qiniu.droid.rtc.renderer.audio.AudioRenderer;
import com.qiniu.droid.rtc.renderer.video.VideoRenderer;
import com.qiniu.droid.rtc.support.HashUtils;
import com.qiniu.droid.rtc.support.Logger;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.VideoSink;

public class MediaTrack extends QNTrack {
    private VideoRenderer videoRenderer;
    private AudioRenderer audioRenderer;
    /**
     * Per-SSRC sampling state, keyed by the RTP "ssrc" member; when that member is absent
     * getLongValue yields 0, so all such samples share the entry for 0.
     */
    private Map<Long, TrackStatsState> statsStates;

    {
        // Runs for every instance before the constructor body, so both renderers exist as soon as
        // the track is created.
        statsStates = new HashMap<>();
        videoRenderer = new VideoRenderer();
        audioRenderer = new AudioRenderer();
    }

    MediaTrack() {

    }

    public void setTrackID(String trackID) {
        mTrackID = trackID;
    }

    /**
     * Besides storing the ID, this binds the audio renderer to both the user and this track;
     * release() later unbinds the track again.
     */
    public void setUserID(String userID) {
        mUserID = userID;
        if (audioRenderer != null) {
            audioRenderer.setUserID(mUserID);
            audioRenderer.setTrack(this);
        }
    }

    VideoRenderer getVideoRenderer() {
        return videoRenderer;
    }

    AudioRenderer getAudioRenderer() {
        return audioRenderer;
    }

    public void setConfigures(List<QNTrackSubConfiguration> configures) {
        mConfigures = configures;
    }

    /**
     * Marks as selected each configuration whose profile equals the argument and clears all
     * others, so an unmatched profile deselects everything and a null list does nothing; each
     * entry is cast to TrackSubConfig.
     */
    public void selectProfile(QNTrackProfile profile) {
        for (int i = 0; mConfigures != null && i < mConfigures.size(); i++) {
            boolean selected = mConfigures.get(i).getProfile().equals(profile);
            ((TrackSubConfig) mConfigures.get(i)).setSelected(selected);
        }
    }

    /**
     * Audio tracks are rejected with a log only; local video sets the capture preview window,
     * while remote video registers a render window keyed by this track.
     */
    @Override
    public void play(QNSurfaceView window) {
        if (isAudio()) {
            Logger.d("RTCTrack", "Can not set QNSurfaceView on audio track!");
            return;
        }
        if (isLocalTrack()) {
            RTCCore.setCapturePreviewWindow(window);
        } else {
            RTCCore.setRenderWindow(this, window);
        }
    }

    /**
     * Video tracks are rejected with a log only; local audio changes the record volume, while
     * remote audio changes the playback volume of this specific track.
     */
    @Override
    public void setVolume(double volume) {
        if (isVideo()) {
            Logger.d("RTCTrack", "Can not set volume on video track!");
            return;
        }
        if (isLocalTrack()) {
            RTCCore.setLocalAudioRecordVolume(volume);
        } else {
            RTCCore.setRemoteAudioPlaybackVolume(this, volume);
        }
    }

    /**
     * Unlike setAudioRendererVolumeCallback below, this goes through RTCCore for both local and
     * remote tracks.
     */
    @Override
    public void setAudioVolumeCallback(QNAudioVolumeCallback audioVolumeCallback) {
        if (isVideo()) {
            Logger.d("RTCTrack", "Can not set volume callback on video track!");
            return;
        }
        RTCCore.setAudioVolumeCallback(this, audioVolumeCallback);
    }

    /**
     * Passing null detaches the sink, which is what release() does.
     */
    public void setVideoSink(VideoSink videoSink) {
        if (videoRenderer != null) {
            videoRenderer.setVideoSink(videoSink);
        }
    }

    @Override
    public void addVideoDataCallback(QNVideoDataCallback callback) {
        if (videoRenderer != null) {
            videoRenderer.addVideoDataCallback(callback);
        }
    }

    @Override
    public void removeVideoDataCallback(QNVideoDataCallback callback) {
        if (videoRenderer != null) {
            videoRenderer.removeVideoDataCallback(callback);
        }
    }

    public void setRemoteAudioCallback(QNRemoteAudioCallback remoteAudioCallback) {
        if (audioRenderer != null) {
            audioRenderer.setRemoteAudioCallback(remoteAudioCallback);
        }
    }

    /**
     * Sets the callback directly on this track's renderer, bypassing RTCCore.
     */
    public void setAudioRendererVolumeCallback(QNAudioVolumeCallback audioVolumeCallback) {
        if (audioRenderer != null) {
            audioRenderer.setAudioVolumeCallback(audioVolumeCallback);
        }
    }

    /**
     * Local audio frames come from RTCCore, so the callback is registered there; remote frames
     * pass through this track's audio renderer.
     */
    @Override
    public void addAudioDataCallback(QNAudioDataCallback callback) {
        if (isLocalTrack()) {
            RTCCore.addAudioDataCallback(this, callback);
        } else {
            if (audioRenderer != null) {
                audioRenderer.addAudioDataCallback(callback);
            }
        }
    }

    @Override
    public void removeAudioDataCallback(QNAudioDataCallback callback) {
        if (isLocalTrack()) {
            RTCCore.removeAudioDataCallback(this, callback);
        } else {
            if (audioRenderer != null) {
                audioRenderer.removeAudioDataCallback(callback);
            }
        }
    }

    /**
     * Clears the renderer callbacks and the audio renderer's track link so they no longer point at
     * this track, then forgets all per-SSRC history, so any later statistics start from fresh
     * baselines.
     */
    protected void release() {
        if (videoRenderer != null) {
            videoRenderer.setVideoSink((VideoSink) null);
        }
        if (audioRenderer != null) {
            audioRenderer.setRemoteAudioCallback((QNRemoteAudioCallback) null);
            audioRenderer.setAudioVolumeCallback((QNAudioVolumeCallback) null);
            audioRenderer.setTrack((QNTrack) null);
        }
        statsStates.clear();
    }

    void setTrackKind(QNTrackKind kind) {
        mTrackKind = kind;
    }

    /**
     * Locality is decided purely by the runtime subclass, not by any stored flag.
     */
    boolean isLocalTrack() {
        return this instanceof LocalTrack;
    }

    /**
     * Identity is the track ID alone; a track whose ID is null equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object o) {
        if (mTrackID == null) {
            return false;
        }

        if (o instanceof MediaTrack) {
            MediaTrack track = (MediaTrack) o;
            return mTrackID.equals(track.mTrackID);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return HashUtils.hash(23, mTrackID);
    }

    /**
     * Returns null when computeTrackStats yields nothing, when a local video SSRC has no output
     * state, when both dimensions are zero, or on the first completed sample. computeTrackStats
     * updates the byte and frame baselines before those checks. The timestamp, however, only
     * advances at the end, so after an early return the next interval is measured from the last
     * sample that got this far.
     */
    public QNStatisticsReport computeStatistics(RTCStats trackStats, RTCStats rtpStats) {
        Map trackMap = trackStats.getMembers();
        Map rtpMap = rtpStats.getMembers();

        Long ssrc = getLongValue(rtpMap, "ssrc");
        TrackStatsState state;
        // A new SSRC, such as after a stream restart, starts with fresh state instead of diffing
        // against another stream's counters.
        if (statsStates.containsKey(ssrc)) {
            state = statsStates.get(ssrc);
        } else {
            state = new TrackStatsState();
            statsStates.put(ssrc, state);
        }

        QNStatisticsReport report = new QNStatisticsReport();

        report.userId = getUserID();
        report.trackId = getTrackID();
        report.trackKind = getTrackKind();

        // A missing or non-Boolean member counts as a locally sent stream.
        boolean remoteSource = getBoolValue(trackMap, "remoteSource");
        QNStatisticsReport trackReport = computeTrackStats(trackStats, rtpStats, state, remoteSource);
        if (trackReport == null) {
            return null;
        }

        String mediaType = getStringValue(trackMap, "kind");

        if ("video".equals(mediaType)) {
            // Local video is only reported for SSRCs that LocalTrack knows as outputs; this check
            // also guarantees the non-null getOutputState call further down.
            if (this instanceof LocalTrack && ((LocalTrack) this).getOutputState(ssrc) == null) {
                Logger.d("RTCTrack", "unexpected video output ssrc " + ssrc);
                return null;
            }

            // Dimensions come from track stats first and are overridden by the RTP values when
            // those are positive.
            report.width = (int) getLongValue(trackMap, "frameWidth");
            report.height = (int) getLongValue(trackMap, "frameHeight");
            if (getLongValue(rtpMap, "frameWidth") > 0) {
                report.width = (int) getLongValue(rtpMap, "frameWidth");
            }
            if (getLongValue(rtpMap, "frameHeight") > 0) {
                report.height = (int) getLongValue(rtpMap, "frameHeight");
            }
            // A report is skipped only when both dimensions are zero; one zero dimension is still
            // reported.
            if (report.width == 0 && report.height == 0) {
                return null;
            }
            report.frameRate = trackReport.frameRate;
            report.videoBitrate = trackReport.videoBitrate;
            report.videoPacketLostRate = trackReport.videoPacketLostRate;

            if (this instanceof LocalTrack) {
                report.mProfile = ((LocalTrack) this).getOutputState(ssrc).profile;
            }

            report.putExtraStat("nack_count", (int) getLongValue(rtpMap, "nackCount"));
            report.putExtraStat("fir_count", (int) getLongValue(rtpMap, "firCount"));
            report.putExtraStat("pli_count", (int) getLongValue(rtpMap, "pliCount"));

            if (remoteSource) {
                report.putExtraStat("frame_decoded", (int) getLongValue(rtpMap, "framesDecoded"));
            } else {
                report.putExtraStat("frame_encoded", (int) getLongValue(rtpMap, "framesEncoded"));
                report.putExtraStat("encoder_name", getStringValue(rtpMap, "encoderName"));
                report.putExtraStat("encode_avg_time", getLongValue(rtpMap, "encodeAvgTime"));
            }
        } else if ("audio".equals(mediaType)) {
            report.audioBitrate = trackReport.audioBitrate;
            report.audioPacketLostRate = trackReport.audioPacketLostRate;
            Double audioLevel = getDoubleValue(trackMap, "audioLevel");
            // A missing level is reported as 0.0; the jitter buffer delay below is truncated to an
            // int.
            report.putExtraStat("track_audio_volume", audioLevel == null ? 0.0 : audioLevel.doubleValue());

            if (remoteSource) {
                Double jitterBufferDelay = getDoubleValue(trackMap, "jitterBufferDelay");
                report.putExtraStat("jitter_buffer_delay", jitterBufferDelay == null ? 0 : jitterBufferDelay.intValue());
            }
        }

        // BigInteger.intValue keeps only the low 32 bits, so byte totals above Integer.MAX_VALUE
        // wrap in these extras.
        if (remoteSource) {
            BigInteger bytes = getBigIntegerValue(rtpMap, "bytesReceived");
            report.putExtraStat("bytes_received", bytes == null ? 0 : bytes.intValue());
        } else {
            BigInteger bytes = getBigIntegerValue(rtpMap, "bytesSent");
            report.putExtraStat("bytes_sent", bytes == null ? 0 : bytes.intValue());
        }

        // Read as an Integer only; a missing or differently typed value gives 0.
        report.rtt = getIntValue(rtpMap, "googRtt");

        long lastTimestamp = state.timestamp;
        state.timestamp = System.currentTimeMillis();

        // The first sample only sets the baseline timestamp
        return lastTimestamp > 0 ? report : null;
    }

    /**
     * mediaSource is the caller's remoteSource flag and selects received versus sent counters.
     * Returns null when either stats object is null or the byte count is absent or zero.
     */
    private QNStatisticsReport computeTrackStats(RTCStats trackStats, RTCStats rtpStats, TrackStatsState state, boolean mediaSource) {
        if (trackStats == null || rtpStats == null) {
            return null;
        }
        QNStatisticsReport report = new QNStatisticsReport();
        Map rtpMap = rtpStats.getMembers();

        int packetLost;
        long packetCount;
        BigInteger bytesNum;

        if (mediaSource) {
            packetLost = getIntValue(rtpMap, "packetsLost");
            packetCount = getLongValue(rtpMap, "packetsReceived");
            bytesNum = getBigIntegerValue(rtpMap, "bytesReceived");
        } else {
            packetLost = getIntValue(rtpMap, "packetsLost");
            packetCount = getLongValue(rtpMap, "packetsSent");
            bytesNum = getBigIntegerValue(rtpMap, "bytesSent");
        }

        Double fractionLostValue = getDoubleValue(rtpMap, "fractionLost");
        double fractionLost = fractionLostValue == null ? 0.0 : fractionLostValue.doubleValue();

        long byte_ = bytesNum != null ? bytesNum.longValue() : 0;
        long now = System.currentTimeMillis();
        // Clamped to at least 1 ms so the rate helpers never divide by zero, even when two samples
        // share a timestamp.
        long interval = Math.max(1, now - state.timestamp);

        if (byte_ == 0) {
            return null;
        }

        // The RTP member "mediaType" picks the bitrate field; for any other value no bitrate is
        // computed and no byte baseline is stored.
        String mediaType = getStringValue(rtpMap, "mediaType");
        if ("video".equals(mediaType)) {
            report.videoBitrate = calculateBitrate(byte_, state.videoBytes, interval);
            state.videoBytes = byte_;
        } else if ("audio".equals(mediaType)) {
            report.audioBitrate = calculateBitrate(byte_, state.audioBytes, interval);
            state.audioBytes = byte_;
        }

        // Packet loss is smoothed by a filter that is fed at most every 2 s (video) or 5 s (audio)
        if ("video".equals(mediaType)) {
            state.videoPacketsLost = packetLost;
            state.videoFractionLost = fractionLost;
            // The filter is fed the time elapsed since its own last update together with the
            // current fraction lost. For example, a filter value of 0.05 is reported as 5, and
            // negative values are reported as 0.
            if (now - state.videoLossFilter.getTimestamp() >= 2000L) {
                long timeInterval = now - state.videoLossFilter.getTimestamp();
                state.videoLossFilter.update(timeInterval, (float) fractionLost);
            }

            double lossValue = state.videoLossFilter.getValue();
            report.videoPacketLostRate = lossValue < 0 ? 0 : (int) (lossValue * 100);
            state.videoPacketsReceived = packetCount;

        } else {
            state.audioPacketsLost = packetLost;
            state.audioFractionLost = fractionLost;
            if (now - state.audioLossFilter.getTimestamp() >= 5000L) {
                long timeInterval = now - state.audioLossFilter.getTimestamp();
                state.audioLossFilter.update(timeInterval, (float) fractionLost);
            }
            double lossFilterValue = state.audioLossFilter.getValue();
            report.audioPacketLostRate = lossFilterValue < 0 ? 0 : (int) (lossFilterValue * 100);
            state.audioPacketsReceived = packetCount;
        }

        Map trackMap = trackStats.getMembers();
        // Frame rate is derived only when the track stats say "video". Remote streams count
        // received frames; local ones use the track's framesSent unless the RTP stats carry a
        // positive count.
        if ("video".equals(getStringValue(trackMap, "kind"))) {
            long frames;
            if (mediaSource) {
                frames = getLongValue(trackMap, "framesReceived");
            } else {
                frames = getLongValue(trackMap, "framesSent");
                if (getLongValue(rtpMap, "framesSent") > 0) {
                    frames = getLongValue(rtpMap, "framesSent");
                }
            }
            report.frameRate = calculateFrameRate(frames, state.frames, interval);
            state.frames = frames;
        }

        return report;
    }

    /**
     * Example: frames 300, previous 240, interval 2000 ms gives (60 * 1000) / 2000 = 30 fps. If
     * the counter went backwards (a reset), the previous value is treated as 0 and the whole count
     * is used.
     */
    private static int calculateFrameRate(long frames, long framesLast, long internal) {
        if (internal < 0) {
            return (int) frames;
        }

        if ((frames - framesLast) < 0) {
            framesLast = 0;
        }
        return (int) ((frames - framesLast) * 1000 / internal);
    }

    // Bytes over an interval in milliseconds, returned as bits per second
    private static int calculateBitrate(long bytes, long bytesLast, long internal) {
        // Example: 250000 bytes now, 125000 before, interval 1000 ms gives 8000 * 125000 / 1000 =
        // 1000000 bps. A counter that went backwards is diffed against 0, as in
        // calculateFrameRate.
        if (internal < 0) {
            return (int) (bytes * 8000);
        }

        if ((bytes - bytesLast) < 0) {
            bytesLast = 0;
        }

        return (int) (8000 * (bytes - bytesLast) / internal);
    }

    /**
     * Matches by track ID, skipping null entries, and returns the first match. It returns null for
     * a null or empty ID or when nothing matches.
     */
    static MediaTrack findTrack(@NonNull Collection<MediaTrack> trackCollection, LocalTrack otherTrack) {
        if (otherTrack == null || TextUtils.isEmpty(otherTrack.getTrackID())) {
            return null;
        }

        for (MediaTrack track : trackCollection) {
            if (track == null) {
                continue;
            }
            if (otherTrack.getTrackID().equals(track.getTrackID())) {
                return track;
            }
        }

        return null;
    }

    /**
     * Each of these getters returns its default (false, 0 or null) for a null map, an absent key,
     * or a value of a different boxed type, logging the last case. The type must match exactly: an
     * Integer stored under a key read with getLongValue yields 0.
     */
    public static boolean getBoolValue(Map<String, Object> reports, String valueName) {
        if (reports == null || !reports.containsKey(valueName)) {
            return false;
        }
        Object value = reports.get(valueName);
        if (!(value instanceof Boolean)) {
            Logger.d("RTCTrack", "getBoolValueFromStatsMap() type error for key " + valueName);
            return false;
        }
        return (Boolean) value;
    }

    /**
     * Accepts only a boxed Long; this is why packetsLost is read with getIntValue while
     * packetsSent and packetsReceived use this method.
     */
    public static long getLongValue(Map<String, Object> reports, String valueName) {
        if (reports == null || !reports.containsKey(valueName)) {
            return 0;
        }
        Object value = reports.get(valueName);
        if (!(value instanceof Long)) {
            Logger.d("RTCTrack", "getLongValueFromStatsMap() type error for key " + valueName);
            return 0;
        }
        return (Long) value;
    }

    public static int getIntValue(Map<String, Object> reports, String valueName) {
        if (reports == null || !reports.containsKey(valueName)) {
            return 0;
        }
        Object value = reports.get(valueName);
        if (!(value instanceof Integer)) {
            Logger.d("RTCTrack", "getIntValueFromStatsMap() type error for key " + valueName);
            return 0;
        }
        return (Integer) value;
    }

    @Nullable
    public static String getStringValue(Map<String, Object> reports, String valueName) {
        if (reports == null || !reports.containsKey(valueName)) {
            return null;
        }
        Object value = reports.get(valueName);
        if (!(value instanceof String)) {
            Logger.d("RTCTrack", "getStringValueFromStatsMap() type error for key " + valueName);
            return null;
        }
        return (String) value;
    }

    /**
     * Byte counters are expected as BigInteger; callers treat the null result as zero bytes.
     */
    public static BigInteger getBigIntegerValue(Map<String, Object> reports, String valueName) {
        if (reports == null || !reports.containsKey(valueName)) {
            return null;
        }
        Object value = reports.get(valueName);
        if (!(value instanceof BigInteger)) {
            Logger.d("RTCTrack", "BigInteger() type error for key " + valueName);
            return null;
        }
        return (BigInteger) value;
    }

    /**
     * Returns null rather than 0.0 so callers can choose their own default, as fractionLost and
     * audioLevel do.
     */
    public static Double getDoubleValue(Map<String, Object> reports, String valueName) {
        if (reports == null || !reports.containsKey(valueName)) {
            return null;
        }
        Object value = reports.get(valueName);
        if (!(value instanceof Double)) {
            Logger.d("RTCTrack", "getDoubleValueFromStatsMap() type error for key " + valueName);
            return null;
        }
        return (Double) value;
    }
}
