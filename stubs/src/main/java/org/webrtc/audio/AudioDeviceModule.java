// Stands in for WebRTC's Java API class org.webrtc.audio.AudioDeviceModule.
package org.webrtc.audio;

/**
 * The audio device module a PeerConnectionFactory records and plays through.
 */
public interface AudioDeviceModule {
    void release();

    void setSpeakerMute(boolean mute);
}
