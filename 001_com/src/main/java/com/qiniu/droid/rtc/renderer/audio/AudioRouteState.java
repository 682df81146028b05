/*
 * States AudioRouter moves through as the headset and its SCO link come and go.
 */
package com.qiniu.droid.rtc.renderer.audio;

/**
 * Bluetooth headset and SCO state of an AudioRouter.
 */
public enum AudioRouteState {
    UNINITIALIZED,
    HEADSET_UNAVAILABLE,
    HEADSET_AVAILABLE,
    SCO_CONNECTING,
    SCO_CONNECTED,
    SCO_DISCONNECTING
}
