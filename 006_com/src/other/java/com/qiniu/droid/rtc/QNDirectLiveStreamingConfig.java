/*
 * Holds the settings for pushing local tracks directly to a live-stream URL from inside the room.
 * Stream ID and URL come from the parent config, and the getters are marked for native callers.
 * toJsonObject builds the request body from the publish URL with an internal flag appended, an
 * audio-only flag, and the track IDs of whichever tracks are set.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.utils.HashUtil;
import com.qiniu.droid.rtc.utils.JsonUtil;
import com.qiniu.droid.rtc.utils.RtcLogger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.CalledByNative;

/**
 * 房间内直推时的配置
 */
public class QNDirectLiveStreamingConfig extends QNLiveStreamingConfig {
    private static final String TAG = "QNDirectLiveStreamingConfig";

    private QNLocalVideoTrack mVideoTrack;
    private QNLocalAudioTrack mAudioTrack;
    /**
     * Starts true and no code here changes it, so the published URL carries internal=true.
     */
    private boolean mInternalForward = true;

    /**
     * 获取直推的视频轨道
     *
     * @return 视频轨道
     */
    @CalledByNative
    public QNLocalVideoTrack getVideoTrack() {
        return mVideoTrack;
    }

    /**
     * 设置直推的视频轨道
     *
     * @param videoTrack 视频轨道
     */
    public void setVideoTrack(QNLocalVideoTrack videoTrack) {
        this.mVideoTrack = videoTrack;
    }

    /**
     * 获取直推的音频轨道
     *
     * @return 音频轨道
     */
    @CalledByNative
    public QNLocalAudioTrack getAudioTrack() {
        return mAudioTrack;
    }

    /**
     * 设置直推的音频轨道
     *
     * @param audioTrack 音频轨道
     */
    public void setAudioTrack(QNLocalAudioTrack audioTrack) {
        this.mAudioTrack = audioTrack;
    }

    private String getPublishUrlInternal() {
        // A URL with no "?" gets "?internal=true"; one that already has a query gets
        // "&internal=true" so the existing parameters stay intact.
        String extension = getUrl().contains("?") ? "&internal=" : "?internal=";
        return getUrl() + extension + mInternalForward;
    }

    @Override
    public int hashCode() {
        // Starts from 23 and folds in stream ID, then URL; tracks and the internal flag do not
        // change the hash.
        int result = 23;
        result = HashUtil.hash(result, this.mStreamID);
        result = HashUtil.hash(result, this.mUrl);
        return result;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "id", getStreamID());
        JsonUtil.put(json, "publishUrl", getPublishUrlInternal());
        // True only when an audio track is set and no video track is; with neither track set it is
        // false.
        JsonUtil.put(json, "audioOnly", getAudioTrack() != null && getVideoTrack() == null);

        // The "tracks" key is left out entirely when neither track is set; otherwise audio is
        // listed before video.
        if (mAudioTrack != null || mVideoTrack != null) {
            JSONArray tracks = new JSONArray();
            if (mAudioTrack != null) {
                JSONObject audio = new JSONObject();
                JsonUtil.put(audio, "trackid", mAudioTrack.getTrackID());
                tracks.put(audio);
            }
            if (mVideoTrack != null) {
                JSONObject video = new JSONObject();
                JsonUtil.put(video, "trackid", mVideoTrack.getTrackID());
                tracks.put(video);
            }
            JsonUtil.put(json, "tracks", tracks);
        }

        RtcLogger.info(TAG, "QNDirectLiveStreamingConfig json : " + json.toString());
        return json;
    }
}
