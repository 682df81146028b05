/*
 * Client roles in a room, each paired with a fixed integer returned by getValue.
 */
package com.qiniu.droid.rtc;

public enum QNClientRole {
  BROADCASTER(0),
  AUDIENCE(1);

  private final int mValue;

  private QNClientRole(int value) {
    this.mValue = value;
  }

  public int getValue() {
    return this.mValue;
  }
}
