package com.qiniu.qnrtcai;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.qiniu.qnrtcai";
  public static final String BUILD_TYPE = "release";
}
