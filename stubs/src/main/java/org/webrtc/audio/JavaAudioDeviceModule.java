// Stands in for WebRTC's Java API class org.webrtc.audio.JavaAudioDeviceModule, with the maker's
// external-record, capture-callback and input-parameter members (no AudioRecord, AudioTrack or
// native module here).
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioManager;

import java.nio.ByteBuffer;

/**
 * Keeps the callbacks and the input format it is given; the other settings change nothing here.
 * Nothing is recorded or played: the microphone and playout callbacks are never called. In external-record mode, inputExternalAudioFrame hands
 * each frame to the audio source callback, as the record thread would.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private static final int DEFAULT_SAMPLE_RATE_HZ = 16000;
    private static final int BYTES_PER_SAMPLE = 2;

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private int inputSampleRate;
        private AudioRecordErrorCallback audioRecordErrorCallback;

        private Builder(Context context) {
            this.inputSampleRate = nativeOutputSampleRate(context);
        }

        public Builder setAudioSource(int audioSource) {
            return this;
        }

        public Builder setInputSampleRate(int inputSampleRate) {
            this.inputSampleRate = inputSampleRate;
            return this;
        }

        public Builder setOutputSampleRate(int outputSampleRate) {
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            return this;
        }

        // The maker's addition: record and play in MODE_IN_COMMUNICATION.
        public Builder setUseCommunicationMode(boolean useCommunicationMode) {
            return this;
        }

        /**
         * Kept but never called here, as nothing records; the public class reports AudioRecord
         * init, start and read failures to it.
         */
        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback audioRecordErrorCallback) {
            this.audioRecordErrorCallback = audioRecordErrorCallback;
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback audioTrackErrorCallback) {
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    /** AudioManager's output sample rate property, or 16000 Hz when it gives none. */
    private static int nativeOutputSampleRate(Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final String rate = audioManager == null ? null
                : audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        if (rate == null) {
            return DEFAULT_SAMPLE_RATE_HZ;
        }
        try {
            return Integer.parseInt(rate);
        } catch (NumberFormatException e) {
            return DEFAULT_SAMPLE_RATE_HZ;
        }
    }

    /**
     * One code here; the public enum also has AUDIO_RECORD_START_STATE_MISMATCH.
     */
    public enum AudioRecordStartErrorCode {
        AUDIO_RECORD_START_EXCEPTION,
    }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    /**
     * Empty here; the public enum has AUDIO_TRACK_START_EXCEPTION and
     * AUDIO_TRACK_START_STATE_MISMATCH.
     */
    public enum AudioTrackStartErrorCode {
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    /** The maker's addition: playout init and release. */
    public interface AudioTrackEventListener {
        void onWebRtcAudioTrackInitDone();

        void onWebRtcAudioTrackReleased();
    }

    /** The maker's addition: recorded PCM, before it is sent. */
    public interface AudioSourceCallback {
        void onAudioSourceAvailable(ByteBuffer buffer, int bytesRead, long captureTimeNs);
    }

    /** The maker's addition: PCM about to be played. */
    public interface AudioDataCallback {
        void onAudioDataAvailable(ByteBuffer buffer, int bytes, int bitsPerSample, int sampleRate,
                                  int channels, long presentationTimeNs);
    }

    private final AudioRecordErrorCallback audioRecordErrorCallback;
    private volatile int inputSampleRate;
    private volatile int inputChannels = 1;
    private volatile boolean externalAudioRecord;
    private volatile boolean speakerMute;
    private volatile AudioSourceCallback microphoneAudioSourceCallback;
    private volatile AudioSourceCallback audioSourceCallback;
    private volatile AudioDataCallback playDataCallback;
    private volatile boolean released;

    private JavaAudioDeviceModule(Builder builder) {
        this.inputSampleRate = builder.inputSampleRate;
        this.audioRecordErrorCallback = builder.audioRecordErrorCallback;
    }

    /** Take recorded audio from inputExternalAudioFrame instead of the microphone. */
    public void enableExternalAudioRecord(boolean enable) {
        externalAudioRecord = enable;
    }

    /** Told of microphone PCM (none is recorded here). */
    public void setMicrophoneAudioSourceCallback(AudioSourceCallback callback) {
        microphoneAudioSourceCallback = callback;
    }

    /** Told of the PCM that is sent: in external-record mode, each inputExternalAudioFrame. */
    public void setAudioSourceCallback(AudioSourceCallback callback) {
        audioSourceCallback = callback;
    }

    /** Told of PCM about to be played (none is played here). */
    public void setPlayDataCallback(AudioDataCallback callback) {
        playDataCallback = callback;
    }

    public void setUseCommunicationMode(boolean enable) {
    }

    /** Sample rate and channel count of recorded audio from now on. */
    public void setInputAudioParams(int sampleRate, int channels) {
        inputSampleRate = sampleRate;
        inputChannels = channels;
    }

    public boolean isUseInputStereo() {
        return inputChannels == 2;
    }

    public int getInputSamplerate() {
        return inputSampleRate;
    }

    /** Bytes per sample of recorded PCM (16-bit). */
    public int getAudioFormat() {
        return BYTES_PER_SAMPLE;
    }

    /**
     * One frame of external PCM, in the input format. In external-record mode it goes to the
     * audio source callback; otherwise the microphone is the source and the frame is dropped.
     */
    public void inputExternalAudioFrame(byte[] data) {
        final AudioSourceCallback callback = audioSourceCallback;
        if (released || !externalAudioRecord || callback == null || data == null) {
            return;
        }
        callback.onAudioSourceAvailable(ByteBuffer.wrap(data), data.length, System.nanoTime());
    }

    @Override
    public void setSpeakerMute(boolean mute) {
        // Only stored here; the public class has its AudioTrack play silence while muted.
        speakerMute = mute;
    }

    @Override
    public void release() {
        // Here release only stops inputExternalAudioFrame from passing frames on; the public class
        // frees its native module.
        released = true;
    }
}
