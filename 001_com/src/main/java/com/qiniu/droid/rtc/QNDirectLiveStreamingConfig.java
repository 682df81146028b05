/*
 * Extends the base live-streaming config with the local audio and video tracks to push directly to
 * a stream URL. Native code reads the tracks through the annotated getters. toJsonObject combines
 * the stream ID, a publish URL carrying an internal flag, an audio-only flag and the IDs of the
 * tracks that are set into one JSON object, and logs it.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.util.RtcLog;
import com.qiniu.droid.rtc.util.HashUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class QNDirectLiveStreamingConfig extends QNLiveStreamingConfig {
    private static final String TAG = "QNDirectLiveStreamingConfig";

    private QNLocalVideoTrack mVideoTrack;
    private QNLocalAudioTrack mAudioTrack;
    /**
     * No setter exists for this field, so it stays true; it is added to the publish URL as the
     * internal query parameter.
     */
    private boolean mInternalForward = true;

    @CalledByNative
    public QNLocalVideoTrack getVideoTrack() {
        return mVideoTrack;
    }

    /**
     *  设置直推流视频轨
     *
     * @param videoTrack 视频轨
     */
    public void setVideoTrack(QNLocalVideoTrack videoTrack) {
        mVideoTrack = videoTrack;
    }

    @CalledByNative
    public QNLocalAudioTrack getAudioTrack() {
        return mAudioTrack;
    }

    /**
     *  设置直推流音频轨
     *
     * @param audioTrack 音频轨
     */
    public void setAudioTrack(QNLocalAudioTrack audioTrack) {
        mAudioTrack = audioTrack;
    }

    private String getPublishUrlInternal() {
        // The separator depends on whether the URL already has a query string: a URL without "?"
        // gets "?internal=true", and one that has a query gets "&internal=true".
        String internal = getUrl().contains("?") ? "&internal=" : "?internal=";
        return getUrl() + internal + mInternalForward;
    }

    @Override
    public int hashCode() {
        // Only the stream ID and URL are hashed, so configs that differ only in their tracks get
        // the same hash.
        int result = 23;
        result = HashUtils.hashValue(result, mStreamID);
        result = HashUtils.hashValue(result, mUrl);
        return result;
    }

    public JSONObject toJsonObject() {
        JSONObject playInfoJson = new JSONObject();
        JsonUtils.jsonPut(playInfoJson, "id", getStreamID());
        JsonUtils.jsonPut(playInfoJson, "publishUrl", getPublishUrlInternal());

        // audioOnly is true only with an audio track and no video track; when neither track is set
        // it is false.
        boolean audioOnly = getAudioTrack() != null && getVideoTrack() == null;
        JsonUtils.jsonPut(playInfoJson, "audioOnly", audioOnly);

        boolean hasAudioTrack = mAudioTrack != null;
        boolean hasVideoTrack = mVideoTrack != null;

        // The tracks array is left out when neither track is set; when both are set, audio comes
        // before video.
        if (hasAudioTrack || hasVideoTrack) {
            JSONArray trackArray = new JSONArray();
            if (hasAudioTrack) {
                JSONObject trackInfo = new JSONObject();
                JsonUtils.jsonPut(trackInfo, "trackid", mAudioTrack.getTrackID());
                trackArray.put(trackInfo);
            }
            if (hasVideoTrack) {
                JSONObject trackInfo = new JSONObject();
                JsonUtils.jsonPut(trackInfo, "trackid", mVideoTrack.getTrackID());
                trackArray.put(trackInfo);
            }
            JsonUtils.jsonPut(playInfoJson, "tracks", trackArray);
        }

        RtcLog.info(TAG + " json : " + playInfoJson.toString());
        return playInfoJson;
    }
}
