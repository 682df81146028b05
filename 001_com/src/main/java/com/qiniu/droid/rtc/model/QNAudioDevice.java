/*
 * The audio output routes that onAudioRouteChanged can report, with NONE for no device.
 */
package com.qiniu.droid.rtc.model;

public enum QNAudioDevice {
    SPEAKER_PHONE,
    EARPIECE,
    WIRED_HEADSET,
    BLUETOOTH,
    NONE
}
