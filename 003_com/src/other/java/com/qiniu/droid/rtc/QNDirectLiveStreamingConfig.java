/*
 * Live streaming config that names one local audio track and one local video track and serializes
 * itself to JSON. toJsonObject writes the stream ID, a publish URL extended with an internal flag,
 * an audio-only flag and the list of track IDs, then logs the result.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.util.HashCodeHelper;
import com.qiniu.droid.rtc.util.RtcLogger;
import com.qiniu.droid.rtc.util.JsonSettingWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class QNDirectLiveStreamingConfig extends QNLiveStreamingConfig {
  private final static String TAG = "QNDirectLiveStreamingConfig";
  private QNLocalVideoTrack mVideoTrack;
  private QNLocalAudioTrack mAudioTrack;
  /**
   * This class has no setter for it, so the publish URL carries internal=true.
   */
  private boolean mInternalForward = true;

  public QNDirectLiveStreamingConfig() {
  }

  public QNLocalVideoTrack getVideoTrack() {
    return mVideoTrack;
  }

  public void setVideoTrack(QNLocalVideoTrack videoTrack) {
    this.mVideoTrack = videoTrack;
  }

  public QNLocalAudioTrack getAudioTrack() {
    return mAudioTrack;
  }

  public void setAudioTrack(QNLocalAudioTrack audioTrack) {
    this.mAudioTrack = audioTrack;
  }

  /**
   * Appends the flag with ? or &, depending on whether the URL already has a query: live/s1
   * becomes live/s1?internal=true, and live/s1?a=1 becomes live/s1?a=1&internal=true. getUrl must
   * not return null here.
   */
  private String getPublishUrlInternal() {
    String urlExtra = getUrl().contains("?") ? "&" : "?";
    urlExtra += "internal=" + mInternalForward;

    return getUrl() + urlExtra;
  }

  /**
   * Hashes only the stream ID and URL, so the tracks do not affect the result.
   */
  @Override
  public int hashCode() {
    int result = 23;
    result = HashCodeHelper.hash(result, mStreamID);
    result = HashCodeHelper.hash(result, mUrl);

    return result;
  }

  public JSONObject toJsonObject() {
    JSONObject jsonObject = new JSONObject();

    JsonSettingWriter.put(jsonObject, "id", getStreamID());
    JsonSettingWriter.put(jsonObject, "publishUrl", getPublishUrlInternal());
    JsonSettingWriter.put(jsonObject, "audioOnly", getAudioTrack() != null && getVideoTrack() == null);

    // The tracks key is left out entirely when no track is set; otherwise the audio track comes
    // before the video track.
    if (mAudioTrack != null || mVideoTrack != null) {
      JSONArray tracksJsonArray = new JSONArray();

      if (mAudioTrack != null) {
        JSONObject trackJsonObject = new JSONObject();
        JsonSettingWriter.put(trackJsonObject, "trackid", mAudioTrack.getTrackID());

        tracksJsonArray.put(trackJsonObject);
      }

      if (mVideoTrack != null) {
        JSONObject trackJsonObject = new JSONObject();
        JsonSettingWriter.put(trackJsonObject, "trackid", mVideoTrack.getTrackID());

        tracksJsonArray.put(trackJsonObject);
      }

      JsonSettingWriter.put(jsonObject, "tracks", tracksJsonArray);
    }

    RtcLogger.info(TAG, "QNDirectLiveStreamingConfig json : " + jsonObject.toString());

    return jsonObject;
  }
}
