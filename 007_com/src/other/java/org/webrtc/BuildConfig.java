package org.webrtc;

public final class BuildConfig {
  public static final String WEBRTC_COMMIT_HASH = "f2ba361de73a";
  public static final String WEBRTC_COMMIT_DATE = "2023-03-06 19:19:33 -0800";
}
