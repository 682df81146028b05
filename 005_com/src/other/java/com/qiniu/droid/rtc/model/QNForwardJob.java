/*
 * Holds a forward job: an id, a publish URL, at most one audio and one video track, and an
 * internal flag. toJsonObject serializes it for sending. The track setters check the kind of track
 * they receive, so each slot holds only its own kind or null. Serialization rewrites the publish
 * URL to carry the internal flag and lists the set tracks by id.
 */
package com.qiniu.droid.rtc.model;

import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.util.HashUtils;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class QNForwardJob {
    private static final String TAG = "QNForwardJob";

    private String mForwardJobId;
    private String mPublishUrl;
    private QNTrackInfo mAudioTrack;
    private QNTrackInfo mVideoTrack;
    /**
     * Defaults to true, so the URL gets internal=true unless setInternalForward(false) is called.
     */
    private boolean mInternalForward = true;

    public String getForwardJobId() {
        return mForwardJobId;
    }

    public void setForwardJobId(String forwardJobId) {
        mForwardJobId = forwardJobId;
    }

    public String getPublishUrl() {
        return mPublishUrl;
    }

    public void setPublishUrl(String publishUrl) {
        mPublishUrl = publishUrl;
    }

    public QNTrackInfo getAudioTrack() {
        return mAudioTrack;
    }

    public void setAudioTrack(QNTrackInfo audioTrack) {
        // A video track passed here is logged and dropped, leaving the previous audio track in
        // place; passing null clears the slot.
        if (audioTrack != null && !audioTrack.isAudio()) {
            Logger.error(TAG, "Can not set video track by setAudioTrack !");
            return;
        }
        mAudioTrack = audioTrack;
    }

    public QNTrackInfo getVideoTrack() {
        return mVideoTrack;
    }

    public void setVideoTrack(QNTrackInfo videoTrack) {
        // Works like setAudioTrack: a non-video track is refused and the old value kept.
        if (videoTrack != null && !videoTrack.isVideo()) {
            Logger.error(TAG, "Can not set audio track by setVideoTrack !");
            return;
        }
        mVideoTrack = videoTrack;
    }

    public boolean getInternalForward() {
        return mInternalForward;
    }

    public void setInternalForward(boolean internal) {
        mInternalForward = internal;
    }

    /**
     * Appends the flag as a query parameter. It uses & when the URL already contains '?', and ?
     * otherwise, so a URL with no query and the default flag ends in ?internal=true. The publish
     * URL must be set before toJsonObject calls this.
     */
    private String getPublishUrlInternal() {
        String seperator;
        if (getPublishUrl().contains("?")) {
            seperator = "&internal=";
        } else {
            seperator = "?internal=";
        }
        return getPublishUrl() + seperator + getInternalForward();
    }

    @Override
    public int hashCode() {
        int code = 23;
        // Only the id and publish URL feed the hash.
        code = HashUtils.hash(code, mForwardJobId);
        code = HashUtils.hash(code, mPublishUrl);
        return code;
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "id", getForwardJobId());
        JsonUtils.put(jsonObject, "publishUrl", getPublishUrlInternal());
        // audioOnly is true only when an audio track is set and no video track is.
        JsonUtils.put(jsonObject, "audioOnly", getAudioTrack() != null && getVideoTrack() == null);
        // With neither track set the tracks key is omitted; otherwise the audio entry comes before
        // the video entry.
        if (mAudioTrack != null || mVideoTrack != null) {
            JSONArray jsonArray = new JSONArray();
            if (mAudioTrack != null) {
                JSONObject audioTrack = new JSONObject();
                JsonUtils.put(audioTrack, "trackid", mAudioTrack.getTrackId());
                jsonArray.put(audioTrack);
            }

            if (mVideoTrack != null) {
                JSONObject videoTrack = new JSONObject();
                JsonUtils.put(videoTrack, "trackid", mVideoTrack.getTrackId());
                jsonArray.put(videoTrack);
            }

            JsonUtils.put(jsonObject, "tracks", jsonArray);
        }
        Logger.debug(TAG, "QNForwardJob json : " + jsonObject.toString());
        return jsonObject;
    }
}
