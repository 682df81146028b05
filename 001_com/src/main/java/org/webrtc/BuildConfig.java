package org.webrtc;

public final class BuildConfig {
    public static final String WEBRTC_COMMIT_HASH="cf6d23a353dd";
    public static final String WEBRTC_COMMIT_DATE = "2022-03-31 11:50:09 +0800";
}
