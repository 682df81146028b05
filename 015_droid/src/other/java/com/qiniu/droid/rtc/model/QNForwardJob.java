/*
 * Holds an id, a publish URL and at most one audio and one video track, and serializes them into a
 * JSON object. The track setters refuse a track of the wrong kind, log an error and keep the
 * previous value. Because of this, toJsonObject can treat each slot as holding its own kind of
 * track or null.
 */
package com.qiniu.droid.rtc.model;

import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.Logging;

public class QNForwardJob {
    private static final String TAG = "QNForwardJob";

    private String mForwardJobId;

    private String mPublishUrl;

    private QNTrackInfo mAudioTrack;

    private QNTrackInfo mVideoTrack;

    public String getForwardJobId() {
        return mForwardJobId;
    }

    public void setForwardJobId(String forwardJobId) {
        this.mForwardJobId = forwardJobId;
    }

    public String getPublishUrl() {
        return mPublishUrl;
    }

    public void setPublishUrl(String publishUrl) {
        this.mPublishUrl = publishUrl;
    }

    public QNTrackInfo getAudioTrack() {
        return mAudioTrack;
    }

    public void setAudioTrack(QNTrackInfo audioTrack) {
        // A null argument clears the slot. A video track is refused, and whatever audio track was
        // already set stays in place.
        if (audioTrack == null || audioTrack.isAudio()) {
            this.mAudioTrack = audioTrack;
        } else {
            Logging.e(TAG, "Can not set video track by setAudioTrack !");
        }
    }

    public QNTrackInfo getVideoTrack() {
        return mVideoTrack;
    }

    public void setVideoTrack(QNTrackInfo videoTrack) {
        if (videoTrack == null || videoTrack.isVideo()) {
            this.mVideoTrack = videoTrack;
        } else {
            Logging.e(TAG, "Can not set audio track by setVideoTrack !");
        }
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "id", getForwardJobId());
        JsonUtils.put(jsonObject, "publishUrl", getPublishUrl());
        // audioOnly is true only when an audio track is set and no video track is. With both
        // tracks null it is false.
        JsonUtils.put(jsonObject, "audioOnly", getAudioTrack() != null && getVideoTrack() == null);
        // When neither track is set, the "tracks" key is left out entirely. Otherwise the audio
        // entry always comes before the video entry, and each entry carries only its "trackid".
        if (mAudioTrack != null || mVideoTrack != null) {
            JSONArray jsonArray = new JSONArray();
            if (mAudioTrack != null) {
                JSONObject audioTrackJsonObject = new JSONObject();
                JsonUtils.put(audioTrackJsonObject, "trackid", mAudioTrack.getTrackId());
                jsonArray.put(audioTrackJsonObject);
            }
            if (mVideoTrack != null) {
                JSONObject videoTrackJsonObject = new JSONObject();
                JsonUtils.put(videoTrackJsonObject, "trackid", mVideoTrack.getTrackId());
                jsonArray.put(videoTrackJsonObject);
            }
            JsonUtils.put(jsonObject, "tracks", jsonArray);
        }
        Logging.i(TAG, "QNForwardJob json : " + jsonObject.toString());
        return jsonObject;
    }
}
