/*
 * Wraps a native object that builds the publish-side answer SDP. The constructor creates it from
 * RTP capabilities JSON, and the local offer and remote transport JSON are passed in next.
 * createAnswer then returns an ANSWER SessionDescription. Every call uses the handle from
 * nativeCreate, and release frees it and zeroes the field, so release goes last.
 */
package com.qiniu.droid.rtn.sdp;

import org.webrtc.SessionDescription;

public class PubRemoteSdp extends RtcSdpBase {

  private long nativeHandle;
  private String localDescription;

  public PubRemoteSdp(String pubRtpCapsJson) {
    this(false, pubRtpCapsJson);
  }

  /**
   * Package-private, so tests can pass mockForTest as true; the public constructor passes false.
   */
  PubRemoteSdp(boolean mockForTest, String pubRtpCapsJson) {
    super();
    nativeHandle = nativeCreate(getRandomId(), mockForTest, pubRtpCapsJson);
  }

  public void extractLocalDtlsParameters(String sdpOffer) {
    // The offer text is kept in this field before the native call parses it.
    localDescription = sdpOffer;
    nativeExtractLocalDtlsParameters(nativeHandle, sdpOffer);
  }

  public void setRemoteTransParameters(String transportInfoJson) {
    nativeSetRemoteTransParameters(nativeHandle, transportInfoJson);
  }

  public void updateRemoteTransParameters(String transportInfoJson) {
    nativeUpdateRemoteTransParameters(nativeHandle, transportInfoJson);
  }

  public SessionDescription createAnswer(String consumeTrackInfo) {
    // consumeTrackInfo goes to native code unchanged, and the returned string is wrapped as type
    // ANSWER without checks.
    String sdpStr = nativeCreateAnswerSdp(nativeHandle, consumeTrackInfo);
    return new SessionDescription(SessionDescription.Type.ANSWER, sdpStr);
  }

  public void release() {
    nativeRelease(nativeHandle);
    nativeHandle = 0;
  }

  static native long nativeCreate(long randomId, boolean mockForTest, String pubRtpCapsJson);

  static native void nativeExtractLocalDtlsParameters(long nativeHandle, String sdpOffer);

  static native void nativeSetRemoteTransParameters(long nativeHandle, String transportInfoJson);

  static native void nativeUpdateRemoteTransParameters(long nativeHandle, String transportInfoJson);

  static native String nativeCreateAnswerSdp(long nativeHandle, String consumeTrackInfo);

  static native void nativeRelease(long nativeHandle);
}
