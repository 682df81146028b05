/*
 * Callback through which a newly selected audio output device is reported.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.model.QNAudioDevice;

/**
 * Told when the selected audio output device changes.
 */
public interface AudioRouteListener {
    void onAudioRouteChanged(QNAudioDevice device);
}
