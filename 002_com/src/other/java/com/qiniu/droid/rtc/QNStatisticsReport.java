/*
 * Carries one statistics sample for a user's track. Common video and audio figures sit in public
 * fields, and other named values go into a map that is created on first use. The string constants
 * are the key names used for that map.
 */
package com.qiniu.droid.rtc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public class QNStatisticsReport {
  public String userId;
  public String trackId;
  public QNTrackKind trackKind;
  public int videoBitrate;
  public int videoPacketLostRate;
  public int frameRate;
  public int width;
  public int height;
  public int audioBitrate;
  public int audioPacketLostRate;
  public int rtt;
  public static final String NACK_COUNT = "nack_count";
  public static final String FIR_COUNT = "fir_count";
  public static final String PLI_COUNT = "pli_count";
  public static final String TRACK_AUDIO_VOLUME = "track_audio_volume";
  public static final String JITTER_BUFFER_DELAY = "jitter_buffer_delay";
  public static final String BYTES_SENT = "bytes_sent";
  public static final String BYTES_RECEIVED = "bytes_received";
  public static final String FRAME_ENCODED = "frame_encoded";
  public static final String FRAME_DECODED = "frame_decoded";
  /**
   * Stays null until the first putExtraStat call.
   */
  private Map<String, Object> extraStats;

  public void putExtraStat(String name, Object value) {
    if (extraStats == null) {
      extraStats = new HashMap<>();
    }
    // Putting the same name again replaces its earlier value.
    extraStats.put(name, value);
  }

  public Map<String, Object> getExtraStats() {
    // Returns null if nothing was added, otherwise the live map itself.
    return extraStats;
  }

  @Override
  public String toString() {
    // Includes neither trackId, trackKind nor rtt.
    return userId + ": [" + videoBitrate + "," + videoPacketLostRate + "," + frameRate + ","
        + width + "," + height + "], [" + audioBitrate + "," + audioPacketLostRate + "]";
  }

  /**
   * Exists in source only and cannot be read through reflection at run time.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface ExtraStats {

  }
}
