/*
 * Wraps a native object that builds the subscribe-side offer SDP. The constructor creates it from
 * RTP capabilities JSON and a stream id, and remote transport JSON is set or updated after that.
 * createOffer returns an OFFER SessionDescription. release frees the handle and zeroes it, so
 * release is the last call.
 */
package com.qiniu.droid.rtn.sdp;

import org.webrtc.SessionDescription;

public class SubRemoteSdp extends RtcSdpBase {

  private long nativeHandle;

  public SubRemoteSdp(String subRtpCapsJson, String streamId) {
    this(false, subRtpCapsJson, streamId);
  }

  SubRemoteSdp(boolean mockForTest, String subRtpCapsJson, String streamId) {
    super();
    // streamId fills the native cnameAndMsid argument.
    nativeHandle = nativeCreate(getRandomId(), mockForTest, subRtpCapsJson, streamId);
  }

  public void setRemoteTransParameters(String transportInfoJson) {
    nativeSetRemoteTransParameters(nativeHandle, transportInfoJson);
  }

  public void updateRemoteTransParameters(String transportInfoJson) {
    nativeUpdateRemoteTransParameters(nativeHandle, transportInfoJson);
  }

  public SessionDescription createOffer(String trackInfos) {
    // trackInfos goes to native code unchanged, and the result is wrapped as type OFFER.
    String sdpStr = nativeCreateOfferSdp(nativeHandle, trackInfos);
    return new SessionDescription(SessionDescription.Type.OFFER, sdpStr);
  }

  public void release() {
    nativeRelease(nativeHandle);
    nativeHandle = 0;
  }

  static native long nativeCreate(long randomId, boolean mockForTest, String subRtpCapsJson,
                                  String cnameAndMsid);

  static native void nativeSetRemoteTransParameters(long nativeHandle, String transportInfoJson);

  static native void nativeUpdateRemoteTransParameters(long nativeHandle, String transportInfoJson);

  static native String nativeCreateOfferSdp(long nativeHandle, String trackInfos);

  static native void nativeRelease(long nativeHandle);
}
