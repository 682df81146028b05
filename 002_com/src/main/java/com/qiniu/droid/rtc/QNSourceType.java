/*
 * Lists the media source kinds: camera, screen or external video, and audio.
 */
package com.qiniu.droid.rtc;

public enum QNSourceType {
  VIDEO_CAMERA, VIDEO_SCREEN, VIDEO_EXTERNAL, AUDIO;
}
