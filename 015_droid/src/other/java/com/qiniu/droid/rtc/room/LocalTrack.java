/*
 * Wraps a locally produced WebRTC track together with the capture source that feeds it, and keeps
 * its paused and closed state and, for video, a table of per-SSRC layers. The constructor takes
 * the kind and the starting mute state from the track, and for video it attaches the inherited
 * video renderer as a sink. pause and resume flip the track's enabled flag and keep the inherited
 * muted flag equal to paused. close can happen only once; it releases the base renderers, disposes
 * the track and releases the source in the producer role. Three JSON builders give a full
 * description, a mute-state message and a bare track id.
 */
package com.qiniu.droid.rtc.room;

import android.text.TextUtils;

import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNVideoFormat;
import com.qiniu.droid.rtc.capture.TrackSource;
import com.qiniu.droid.rtc.capture.VideoCaptureBase;
import com.qiniu.droid.rtc.report.JsonSerializable;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.util.HashUtils;
import com.qiniu.droid.rtc.util.SimulcastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.Logging;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoTrack;

import android.support.annotation.NonNull;

public class LocalTrack
        extends RtcTrackInfo
        implements JsonSerializable {

    /**
     * Disposed in release, so it must not be used after close.
     */
    private MediaStreamTrack track;
    private String localId;
    private TrackSource source;
    /**
     * Keyed by SSRC; RtcTrackInfo.getStatisticsReport drops video stats for any SSRC missing here
     * and reads the layer's profile for the report.
     */
    private Map<Long, Layer> layers;
    private boolean paused;
    private boolean closed; // whether to close locally
    /**
     * Kept in bits per second; the JSON builders divide by 1000, so 800000 is reported as 800
     * kbps, and a value of 0 leaves kbps out.
     */
    private int bitrate = 0;
    /**
     * When set, toDetailedJson reports the total from getTotalBitrate instead of the plain
     * bitrate, and toJson reports the flag for video tracks.
     */
    private boolean multiStream;

    /**
     * The kind string "audio" selects AUDIO; any other kind is treated as video and the track is
     * cast to VideoTrack so the renderer can receive frames.
     */
    public LocalTrack(String localId, @NonNull MediaStreamTrack track, @NonNull TrackSource source) {
        this.localId = localId;
        this.track = track;
        this.source = source;
        // A track handed over disabled starts out paused, so the first resume() will enable it.
        this.paused = !track.enabled();
        this.closed = false;
        this.layers = new HashMap<>();
        if (track.kind().equals("audio")) {
            this.setTrackKind(QNTrackKind.AUDIO);
        } else {
            this.setTrackKind(QNTrackKind.VIDEO);
            ((VideoTrack) track).addSink(getVideoRenderer());
        }
        // muted mirrors paused from the start; pause and resume keep the two in step after this.
        this.setMuted(isPaused());
    }

    public String getLocalId() {
        return localId;
    }

    public int getBitrate() {
        return bitrate;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isPaused() {
        return paused;
    }

    public TrackSource getSource() {
        return source;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    public boolean isMultiStream() {
        return multiStream;
    }

    public void setMultiStream(boolean multiStream) {
        this.multiStream = multiStream;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Returns null when no layer was registered for that SSRC.
     */
    public Layer getLayer(Long ssrc) {
        return layers.get(ssrc);
    }

    public void addLayer(Layer layer) {
        // A layer with an SSRC already present replaces the earlier one.
        layers.put(layer.ssrc, layer);
    }

    /**
     * Calls after the first return early, so the track is disposed and the source released at most
     * once.
     */
    public void close() {
        Logging.d("Producer", "close()");
        if (closed) {
            return;
        }
        closed = true;
        release();
    }

    /**
     * Returns false only when closed; an already paused track returns true without touching the
     * track. The flags change before the track is disabled, so the stored state matches the track
     * when it returns.
     */
    public boolean pause() {
        Logging.d("Producer", "pause()");
        if (closed) {
            Logging.e("Producer", "pause() | Producer closed");
            return false;
        }
        if (paused) {
            Logging.d("Producer", "pause() | skip, already paused");
            return true;
        }
        paused = true;
        setMuted(true); // sync mute state with paused state
        track.setEnabled(false);
        return isPaused();
    }

    /**
     * Mirror of pause: false only when closed, true when already running or after the track is
     * enabled again.
     */
    public boolean resume() {
        Logging.d("Producer", "resume()");
        if (closed) {
            Logging.d("Producer", "resume() | Producer closed");
            return false;
        }
        if (!paused) {
            Logging.d("Producer", "pause() | skip, already resumed");
            return true;
        }
        paused = false;
        setMuted(false); // sync mute state with paused state
        track.setEnabled(true);
        return !isPaused();
    }

    @Override
    protected void release() {
        // Runs the base release first to detach renderer sinks, drop callbacks and clear stats
        // history, and only then disposes the track and releases the source.
        super.release();
        if (track != null) {
            track.dispose();
        }

        if (source != null) {
            source.release(TrackSource.Role.PRODUCER);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity rests only on localId; a track with a null localId equals nothing, not even
        // itself, and hashCode uses the same field.
        if (localId == null) {
            return false;
        }
        if (o instanceof LocalTrack) {
            return localId.equals(((LocalTrack) o).localId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return HashUtils.hash(23, localId);
    }


    /**
     * Tag is left out when null or empty and kbps when the bitrate is 0 or less. With multiStream
     * set, a 600000 bps track reports (600000 plus the simulcast bitrate for the capture size) /
     * 1000.
     */
    public JSONObject toDetailedJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "localid", getLocalId());
        JsonUtils.put(json, "kind", getTrackKind().name().toLowerCase());
        JsonUtils.put(json, "master", isMaster());
        if (!TextUtils.isEmpty(getTag())) {
            JsonUtils.put(json, "tag", getTag());
        }
        if (getBitrate() > 0) {
            if (multiStream) {
                JsonUtils.put(json, "kbps", getTotalBitrate() / 1000);
            } else {
                JsonUtils.put(json, "kbps", getBitrate() / 1000);
            }
        }
        JsonUtils.put(json, "muted", isPaused());
        return json;
    }

    private int getTotalBitrate() {
        // Adds the simulcast bitrate for the capture's width and height only for video fed by a
        // VideoCaptureBase with a known format; otherwise this is just the plain bitrate.
        int totalBitrate = getBitrate();
        if (isVideo() && (source instanceof VideoCaptureBase)) {
            QNVideoFormat videoFormat = ((VideoCaptureBase) source).getVideoFormat();
            if (videoFormat != null) {
                int simulBitrate = SimulcastUtil.getSimulcastBitrate(videoFormat.width, videoFormat.height);
                totalBitrate += simulBitrate;
            }
        }
        return totalBitrate;
    }

    /**
     * Keyed by the track id rather than the local id, and muted carries the paused flag.
     */
    public JSONObject toMuteStateJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "trackid", getTrackId());
        JsonUtils.put(json, "muted", isPaused());
        return json;
    }

    public JSONObject toTrackIdJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "trackid", getTrackId());
        return json;
    }

    @Override
    public JSONObject toJson() {
        // Uses snake_case keys and, unlike toDetailedJson, always reports the plain bitrate. The
        // encoder size appears only when the video format is known, while multi_stream_enable
        // appears for any video track fed by a VideoCaptureBase.
        JSONObject ret = new JSONObject();
        JsonUtils.put(ret, "local_id", getLocalId());
        JsonUtils.put(ret, "track_id", getTrackId());
        JsonUtils.put(ret, "muted", isPaused());
        JsonUtils.put(ret, "kind", getTrackKind().name().toLowerCase());
        if (source != null) {
            JsonUtils.put(ret, "source_type", source.getType().name());
        }
        if (!TextUtils.isEmpty(getTag())) {
            JsonUtils.put(ret, "tag", getTag());
        }
        if (getBitrate() > 0) {
            JsonUtils.put(ret, "kbps", getBitrate() / 1000);
        }
        JsonUtils.put(ret, "master", isMaster());

        if (isVideo() && (source instanceof VideoCaptureBase)) {
            QNVideoFormat videoFormat = ((VideoCaptureBase) source).getVideoFormat();
            if (videoFormat != null) {
                JsonUtils.put(ret, "encode_video_width", videoFormat.width);
                JsonUtils.put(ret, "encode_video_height", videoFormat.height);
            }
            JsonUtils.put(ret, "multi_stream_enable", multiStream);
        }
        return ret;
    }

}
