/*
 * Holds one raw video frame's bytes, size, rotation and nanosecond timestamp.
 */
package com.qiniu.droid.rtc;

public class QNVideoFrame {
  public int width;
  public int height;
  public int rotation;
  public long timestampNs;
  public byte[] buffer;
}
