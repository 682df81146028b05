package org.webrtc;

/**
 * Describes the webrtc revision (commit hash and commit date).
 */
public final class BuildConfig {
  public static final String WEBRTC_COMMIT_HASH = "8c47764174ab";
  public static final String WEBRTC_COMMIT_DATE = "2023-09-22 17:34:36 +0800";
}
