package com.qiniu.droid.rtclocalrecord;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.qiniu.droid.rtclocalrecord";
  public static final String BUILD_TYPE = "release";
}
