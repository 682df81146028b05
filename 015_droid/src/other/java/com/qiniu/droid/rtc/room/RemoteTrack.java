/*
 * Represents a track subscribed from another user. The WebRTC track arrives later through
 * attachTrack, which sends video frames to the inherited video renderer and registers this object
 * for first-frame notice, or sends audio to the audio renderer. The remote side drives its state:
 * remotePause and remoteResume flip the enabled and muted flags, while close and remoteClose both
 * release only once. Static helpers build the JSON arrays used for subscription and profile
 * changes, and turn a list of profile names into SubscribeConfig entries.
 */
package com.qiniu.droid.rtc.room;

import android.support.annotation.NonNull;

import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.renderer.video.VideoFrameRenderer;
import com.qiniu.droid.rtc.report.JsonSerializable;
import com.qiniu.droid.rtc.report.StatsReporter;
import com.qiniu.droid.rtc.util.HashUtils;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.Logging;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoTrack;

public class RemoteTrack
        extends RtcTrackInfo
        implements JsonSerializable, VideoFrameRenderer.FrameListener {

    /**
     * Part of identity next to the track id in equals and hashCode.
     */
    private String subscribeId;
    /**
     * Null until attachTrack and again after release; pause and resume check for null before
     * touching it.
     */
    private MediaStreamTrack track = null;
    private JSONObject rtpParams;
    private boolean closed; // Whether to be closed locally
    private boolean paused;

    public RemoteTrack() {
        paused = false;
    }

    /**
     * Clears closed, so a released object can be attached again. The kind must be set first: with
     * a null kind neither branch runs and the track is stored without a sink.
     */
    public void attachTrack(@NonNull MediaStreamTrack track) {
        this.track = track;
        this.closed = false;
        if (QNTrackKind.VIDEO.equals(getTrackKind())) {
            ((VideoTrack) this.track).addSink(getVideoRenderer());
            // Makes onFirstFrame fire when the renderer reports its first video frame.
            getVideoRenderer().setFrameListener(this);
        } else if (QNTrackKind.AUDIO.equals(getTrackKind())) {
            ((AudioTrack) this.track).addSink(getAudioRenderer());
        }
    }

    public String getSubscribeId() {
        return subscribeId;
    }

    public void setSubscribeId(String subscribeId) {
        this.subscribeId = subscribeId;
    }

    public void setRtpParams(JSONObject rtpParams) {
        this.rtpParams = rtpParams;
    }

    public JSONObject getRtpParams() {
        return rtpParams;
    }

    /**
     * Has the same effect as remoteClose; whichever runs first releases and the other returns
     * early.
     */
    public void close() {
        Logging.d("Consumer", "close()");
        if (closed) {
            return;
        }
        closed = true;
        release();
    }

    public void remoteClose() {
        Logging.d("Consumer", "remoteClose()");
        if (closed) {
            return;
        }
        closed = true;
        release();
    }

    /**
     * Ignored when closed or already paused. The muted flag is set even when no track is attached
     * yet.
     */
    public void remotePause() {
        Logging.d("Consumer", "remotePause()");
        if (closed || paused) {
            return;
        }
        paused = true;
        setMuted(true);
        if (track != null) {
            track.setEnabled(false);
        }
    }

    /**
     * Ignored when closed or not paused; otherwise clears muted and enables any attached track.
     */
    public void remoteResume() {
        Logging.d("Consumer", "remoteResume()");
        if (closed || !paused) {
            return;
        }
        paused = false;
        setMuted(false);
        if (track != null) {
            track.setEnabled(true);
        }
    }

    @Override
    protected void release() {
        // After the base cleanup it drops the track and RTP parameter references without calling
        // dispose on the track.
        super.release();
        this.rtpParams = null;
        if (track != null) {
            this.track = null;
        }
    }


    @Override
    public String toString() {
        return "[ userId : " + mUserId + ", trackId: " + mTrackId + ", mute: " + isMuted() + "]";
    }

    @Override
    public boolean equals(Object o) {
        // Track ids must match, and subscribeId is compared only when this object has one; with a
        // null subscribeId here only the track ids count.
        if (mTrackId == null) {
            return false;
        }
        if (o instanceof RemoteTrack) {
            boolean isEqual = mTrackId.equals(((RemoteTrack) o).mTrackId);
            if (subscribeId == null) {
                return isEqual;
            }
            return isEqual && subscribeId.equals(((RemoteTrack) o).subscribeId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Chains the track id hash into the subscribeId hash so both fields shape the result.
        return HashUtils.hash(HashUtils.hash(23, mTrackId), subscribeId);
    }

    /**
     * One entry per track with id, kind lowercased under Locale.ROOT, and the stored RTP
     * parameters, which may be null if never set.
     */
    public static JSONArray toJsonArray(Collection<RemoteTrack> tracks) {
        JSONArray ret = new JSONArray();
        for (RemoteTrack track : tracks) {
            JSONObject item = new JSONObject();
            JsonUtils.put(item, "trackid", track.getTrackId());
            JsonUtils.put(item, "kind", track.getTrackKind().name().toLowerCase(Locale.ROOT));
            JsonUtils.put(item, "rtpparams", track.getRtpParams());
            ret.put(item);
        }
        return ret;
    }

    /**
     * Without profileChanged, or when a track has no chosen config, each entry carries only its
     * trackid.
     */
    public static JSONArray toJsonArrayWithProfile(Collection<RemoteTrack> tracks, boolean profileChanged) {
        JSONArray ret = new JSONArray();
        for (RemoteTrack track : tracks) {
            JSONObject item = new JSONObject();
            JsonUtils.put(item, "trackid", track.getTrackId());
            if (profileChanged) {
                SubscribeConfig config = findChosenSubConfig(track);
                if (config != null) {
                    JsonUtils.put(item, "profile", config.getProfile().getValue());
                    // maintain or auto follows the chosen config's isMaintainLayer flag.
                    JsonUtils.put(item, "mode", config.isMaintainLayer() ? "maintain" : "auto");
                }
            }
            ret.put(item);
        }
        return ret;
    }

    /**
     * Returns the first config flagged for subscription, or null when the list is null or none is
     * flagged; the entry is cast to SubscribeConfig.
     */
    public static SubscribeConfig findChosenSubConfig(RtcTrackInfo info) {
        for (int i = 0; info.getSubConfigures() != null && i < info.getSubConfigures().size(); i++) {
            if (info.getSubConfigures().get(i).isChooseToSub()) {
                return (SubscribeConfig) info.getSubConfigures().get(i);
            }
        }
        return null;
    }

    /**
     * Each name is uppercased under Locale.ROOT and looked up with QNTrackProfile.valueOf, which
     * throws IllegalArgumentException for a name that matches no constant.
     */
    public static List<SubscribeConfig> parseProfiles(JSONArray profiles) {
        List<SubscribeConfig> configs = new ArrayList<>();
        for (int i = 0; i < profiles.length(); i++) {
            String profile = profiles.optString(i);
            configs.add(new SubscribeConfig(QNTrackProfile.valueOf(profile.toUpperCase(Locale.ROOT))));
        }
        return configs;
    }

    @Override
    public JSONObject toJson() {
        JSONObject ret = new JSONObject();
        JsonUtils.put(ret, "track_id", getTrackId());
        return ret;
    }

    @Override
    public void onFirstFrame() {
        StatsReporter.getInstance().recordFirstFrameDecoded(this.getTrackId());
        Logging.i("Consumer", "onFrame recordFirstFrameDecoded");
    }
}
