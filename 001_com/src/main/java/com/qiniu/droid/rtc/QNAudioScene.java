/*
 * Has no fields, so a scene is identified by its constant alone.
 */
package com.qiniu.droid.rtc;

/**
 * The audio scene an audio-mode change event reports.
 */
public enum QNAudioScene {
    DEFAULT,
    VOICE_CHAT
}
