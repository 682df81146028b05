package org.webrtc;

public final class BuildConfig {
  public static final String WEBRTC_COMMIT_DATE = "2024-02-19 19:34:17 +0800";
  public static final String WEBRTC_COMMIT_HASH = "2d4c727d0daf";
}
