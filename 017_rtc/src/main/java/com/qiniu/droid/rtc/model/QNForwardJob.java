/*
 * Holds one forward job's settings and turns them into a JSON object with toJsonObject. The
 * settings are an id, a publish URL, at most one audio track and one video track, and an internal
 * flag. Each track setter checks the track's kind. A track of the wrong kind is logged and
 * ignored, and the old value stays. In the JSON, the internal flag is added to the publish URL as
 * a query parameter. The track list holds the IDs of whichever tracks are set.
 */
package com.qiniu.droid.rtc.model;

import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.util.HashUtils;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class QNForwardJob {
    private static final String TAG = "QNForwardJob";
    private String mForwardJobId;
    private String mPublishUrl;
    private QNTrack mAudioTrack;
    private QNTrack mVideoTrack;
    /**
     * Defaults to true, so the serialized URL carries internal=true unless
     * setInternalForward(false) is called.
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

    public QNTrack getAudioTrack() {
        return mAudioTrack;
    }

    public void setAudioTrack(QNTrack audioTrack) {
        // A null track passes this check, so setAudioTrack(null) clears the audio track. A video
        // track is rejected here.
        if (audioTrack != null && !audioTrack.isAudio()) {
            Logger.error(TAG, "Can not set video track by setAudioTrack !");
            return;
        }
        mAudioTrack = audioTrack;
    }

    public QNTrack getVideoTrack() {
        return mVideoTrack;
    }

    public void setVideoTrack(QNTrack videoTrack) {
        // A null track passes this check, so setVideoTrack(null) clears the video track. An audio
        // track is rejected here.
        if (videoTrack != null && !videoTrack.isVideo()) {
            Logger.error(TAG, "Can not set audio track by setVideoTrack !");
            return;
        }
        mVideoTrack = videoTrack;
    }

    public boolean getInternalForward() {
        return mInternalForward;
    }

    public void setInternalForward(boolean internalForward) {
        mInternalForward = internalForward;
    }

    private String getPublishUrlInternal() {
        // Needs the publish URL to be set first. A URL without '?' gets "?internal=true" appended.
        // A URL that already has a query string gets "&internal=true".
        String spliter = getPublishUrl().contains("?") ? "&" : "?";
        String newPublishUrl = getPublishUrl() + spliter + "internal=" + getInternalForward();
        return newPublishUrl;
    }

    @Override
    public int hashCode() {
        // Only the job id and publish URL feed the hash, with 23 as the seed, so the tracks and
        // the internal flag leave it unchanged.
        return HashUtils.hashValue(HashUtils.hashValue(23, mForwardJobId), mPublishUrl);
    }

    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        JsonUtils.put(object, "id", getForwardJobId());
        JsonUtils.put(object, "publishUrl", getPublishUrlInternal());
        // True only when audio is set and video is not. With no tracks at all it is false.
        JsonUtils.put(object, "audioOnly", getAudioTrack() != null && getVideoTrack() == null);

        // When neither track is set, the "tracks" key is left out entirely. Otherwise the audio
        // entry comes first, then the video entry.
        if (mAudioTrack != null || mVideoTrack != null) {
            JSONArray array = new JSONArray();
            if (mAudioTrack != null) {
                JSONObject object2 = new JSONObject();
                JsonUtils.put(object2, "trackid", mAudioTrack.getTrackID());
                array.put(object2);
            }
            if (mVideoTrack != null) {
                JSONObject object2 = new JSONObject();
                JsonUtils.put(object2, "trackid", mVideoTrack.getTrackID());
                array.put(object2);
            }
            JsonUtils.put(object, "tracks", array);
        }
        Logger.debug(TAG, "QNForwardJob json : " + object.toString());
        return object;
    }
}
