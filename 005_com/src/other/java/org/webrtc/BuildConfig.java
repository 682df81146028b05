package org.webrtc;

/**
 * The BuildConfig class provides information about how WebRTC was built.
 */
public final class BuildConfig {

  public static final String WEBRTC_COMMIT_HASH = "6d6809c19fd9";

  public static final String WEBRTC_COMMIT_DATE = "2022-01-25 10:45:34 +0800";

}
