/*
 * Loads the native library when the class initializes and gives each instance a random id, which
 * subclasses pass to nativeCreate.
 */
package com.qiniu.droid.rtn.sdp;

import java.util.Random;

import org.webrtc.Logging;

abstract class RtcSdpBase {
  private long randomId;

  static {
    String libName = "qndroid_rtc";
    try {
      System.loadLibrary(libName);
    } catch (UnsatisfiedLinkError e) {
      Logging.e("RemoteSdp", "Failed to load native library: " + libName, e);
    }
  }

  RtcSdpBase() {
    randomId = Math.abs(new Random().nextLong());
  }

  long getRandomId() {
    return randomId;
  }
}
