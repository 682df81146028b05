/*
 * A ready-made capture config: 640 by 480 pixels at 20 frames per second.
 */
package com.qiniu.droid.rtc;

public class QNVideoCaptureConfigPreset {
    public static final QNVideoCaptureConfig CAPTURE_640x480 = new QNVideoCaptureConfig(640, 480, 20);
}
