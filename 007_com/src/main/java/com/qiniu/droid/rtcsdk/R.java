package com.qiniu.droid.rtcsdk;

public final class R {
  private R() {}
}
