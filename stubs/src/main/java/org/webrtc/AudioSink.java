// Stands in for WebRTC's Java API interface org.webrtc.AudioSink (the maker's build of it).
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Receives the audio data of a track.
 */
public interface AudioSink {
    void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels, int numberOfFrames);
}
