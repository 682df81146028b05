/*
 * Read-only record of why a connection ended, with an error code and message.
 */
package com.qiniu.droid.rtc;

public class QNConnectionDisconnectedInfo {

  public enum Reason {
    LEAVE,
    KICKED_OUT,
    ROOM_CLOSED,
    ROOM_FULL,
    ERROR,
  }

  /**
   * Package-private with no setters, so only code in this package can fill these.
   */
  Reason reason;
  int errorCode;
  String errorMessage;

  public Reason getReason() {
    return reason;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
