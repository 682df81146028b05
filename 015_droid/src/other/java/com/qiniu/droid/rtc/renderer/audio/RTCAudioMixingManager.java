/*
 * Mixes a decoded audio file into the microphone stream. startAudioMixing creates the decoder,
 * resampler, mixer and effect processor, and attaches this object as the microphone source
 * callback of RTCAudioManager. For each microphone buffer, onAudioSourceAvailable decodes and
 * resamples file audio into resampledBuffer until it holds enough bytes. It then mixes that audio
 * in place into the microphone buffer using separate gains, and may run the effect processor on
 * the result. stopAudioMixing frees everything and is also called on the audio thread at end of
 * file. sourceFormat must describe the microphone format, since it is the resampling target.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.media.AudioFormat;
import android.media.MediaFormat;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioMixingListener;
import com.qiniu.droid.rtc.QNAudioMixingManager;
import com.qiniu.droid.rtc.QNAudioSourceCallback;
import com.qiniu.droid.rtc.QNMicrophoneAudioSourceCallback;
import com.qiniu.droid.rtc.util.AudioEffectProcessor;
import com.qiniu.droid.rtc.util.BeautyConfig;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.webrtc.Logging;

public class RTCAudioMixingManager extends QNAudioMixingManager implements QNAudioSourceCallback {
    private static final String TAG = "RTCAudioMixingManager";
    /**
     * Passed to mixer.init and used to size resampledBuffer.
     */
    private static final int MIX_BUFFER_SIZE = 2048;
    /**
     * Read once when the class loads. When false, startAudioMixing only logs and returns.
     */
    private static final boolean mixModuleAvailable = BeautyConfig.getInstance().isAvailable();
    private RTCAudioManager audioManager;
    private QNAudioMixingListener mixingListener;
    private QNMicrophoneAudioSourceCallback microphoneCallback;
    private AudioFileDecoder audioDecoder;
    private RTCAudioTransformer resampler;
    /**
     * recordBytesPerSecond and decodedBytesPerSecond are byte rates at the microphone format and
     * the file format, used by convertBytes.
     */
    private int recordBytesPerSecond;
    private int decodedBytesPerSecond;
    private QNAudioFormat sourceFormat;
    private volatile boolean running = false;
    private volatile boolean endOfFile = false;
    private ByteBuffer resampledBuffer;
    private ByteBuffer tempBuffer;
    /**
     * Decides where the effect processor runs. When false, it runs on the resampled music before
     * mixing, with volume musicGain. When true, it runs on the mixed buffer, with volume
     * playbackGain.
     */
    private volatile boolean playbackEnabled = false;
    private AudioEffectProcessor audioEffect;
    private float microphoneGain = 1.0f;
    private float musicGain = 1.0f;
    private float playbackGain = 1.0f;
    private RTCAudioMixer mixer;
    private long mixerHandle = 0;
    private long resamplerHandle = 0;
    /**
     * loopCount of -1 repeats forever, and n gives n extra passes after the first. For example, 2
     * plays the file three times. loopsDone counts the rewinds done so far.
     */
    private int loopCount = 0;
    private int loopsDone = 0;

    public RTCAudioMixingManager(QNAudioFormat format, RTCAudioManager audioManager) {
        sourceFormat = format;
        this.audioManager = audioManager;
    }

    public void attachToAudioManager() {
        audioManager.setMicrophoneAudioSourceCallback(this);
    }

    public void detachFromAudioManager() {
        audioManager.setMicrophoneAudioSourceCallback(null);
    }

    /**
     * Scales a byte count from the file format to the microphone format. For example, 44100 Hz
     * stereo 16-bit is 176400 B/s and 48000 Hz mono 16-bit is 96000 B/s, so 4096 decoded bytes
     * become 2229.
     */
    private int convertBytes(int decodedBytes) {
        return (int) (1.0 * decodedBytes / decodedBytesPerSecond * recordBytesPerSecond);
    }

    @Override
    public synchronized void startAudioMixing(String filepath, int loopback) {
        if (!mixModuleAvailable) {
            Logging.e(TAG, "audio mix module is not available !!!");
            return;
        }
        stopAudioMixing();

        attachToAudioManager();

        loopCount = loopback;
        endOfFile = false;

        if (mixingListener != null) {
            mixingListener.onPreparing();
        }
        if (audioDecoder == null) {
            audioDecoder = new AudioFileDecoder();
            if (mixingListener != null) {
                audioDecoder.setListener(mixingListener);
            }
        }
        if (mixer == null) {
            mixer = new RTCAudioMixer();
        }
        // The mixer is initialized on every start, because stop destroys its handle.
        mixerHandle = mixer.init(MIX_BUFFER_SIZE);

        try {
            audioDecoder.setDataSource(filepath);
            MediaFormat decodedFormat = audioDecoder.getFormat();

            if (resampler == null) {
                resampler = new RTCAudioTransformer();
            }
            if (decodedFormat != null) {
                // Recorded audio setting
                int recordSampleRate = sourceFormat.getSampleRate();
                int recordChannelCount = sourceFormat.getChannels();
                // Decoded audio setting
                int decodeSampleRate = decodedFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int decodeChannelCount = decodedFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                int bitsPerSample = sourceFormat.getBitsPerSample();
                decodedBytesPerSecond = decodeSampleRate * decodeChannelCount * (bitsPerSample / 8);
                recordBytesPerSecond = recordSampleRate * recordChannelCount * (bitsPerSample / 8);

                // A handle of -1 means the resampler could not be set up, which is reported below
                // as error 30001.
                resamplerHandle = resampler.init(decodeSampleRate, decodeChannelCount, bitsPerSample,
                        recordSampleRate, recordChannelCount, bitsPerSample);

                Logging.i(TAG, "decodeSampleRate: " + decodeSampleRate + " decodeChannelCount: " + decodeChannelCount +
                        " recordSampleRate: " + recordSampleRate + " recordChannelCount: " + recordChannelCount);

                audioEffect = new AudioEffectProcessor();
                if (audioEffect.init(recordSampleRate,
                        recordChannelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT)) {
                    audioEffect.start();
                    if (playbackEnabled) {
                        audioEffect.setVolume(playbackGain);
                    } else {
                        audioEffect.setVolume(musicGain);
                    }
                }
            }
            if (resamplerHandle == -1) {
                running = false;
                if (mixingListener != null) {
                    mixingListener.onError(30001);
                }
                return;
            }
            int frameBytes = convertBytes(audioDecoder.getBufferSize());
            // The capacity is a whole number of converted decoder frames covering at least
            // MIX_BUFFER_SIZE, then doubled. For example, 2229-byte frames give ceil(2048/2229)=1
            // and a capacity of 4458 bytes, while 1000-byte frames give 3 and 6000 bytes.
            int cap = frameBytes * (int) Math.ceil(1.0 * MIX_BUFFER_SIZE / frameBytes) * 2;
            resampledBuffer = ByteBuffer.allocateDirect(cap);

            // The buffer starts empty. From here on, position marks the next unread byte and limit
            // marks the end of the resampled data.
            resampledBuffer.limit(0);
            Logging.d(TAG, "ResampledFrames cap:" + resampledBuffer.capacity());
            running = true;
        } catch (IOException fe) {
            Logging.e(TAG, "io exception when set file path.");
            if (mixingListener != null) {
                mixingListener.onError(30003);
            }
            running = false;
        }
    }

    @Override
    public synchronized void stopAudioMixing() {
        // Detaching first stops new microphone buffers from arriving. onAudioSourceAvailable also
        // rechecks the nulled fields under the lock. onStopped fires on every call, even when
        // nothing was running.
        detachFromAudioManager();
        if (audioDecoder != null) {
            audioDecoder.release();
            audioDecoder = null;
        }
        if (resampler != null) {
            resampler.destroy(resamplerHandle);
            resampler = null;
        }
        if (mixer != null) {
            mixer.destroy(mixerHandle);
            mixer = null;
        }
        if (resampledBuffer != null) {
            resampledBuffer.clear();
            resampledBuffer = null;
        }
        if (tempBuffer != null) {
            tempBuffer.clear();
            tempBuffer = null;
        }
        if (audioEffect != null) {
            audioEffect.release();
            audioEffect = null;
        }
        loopsDone = 0;
        loopCount = 0;
        running = false;
        if (mixingListener != null) {
            mixingListener.onStopped();
        }
    }

    @Override
    public void pauseAudioMixing() {
        running = false;
        if (mixingListener != null) {
            mixingListener.onPaused();
        }
    }

    @Override
    public void resumeAudioMixing() {
        running = true;
        if (mixingListener != null) {
            mixingListener.onResumed();
        }
    }

    @Override
    public long getDuration() {
        long duration = 0;
        if (audioDecoder != null) {
            duration = audioDecoder.getDurationMs();
        }
        return duration;
    }

    @Override
    public int getMusicVolume() {
        return (int) (1.0f * musicGain * 100);
    }

    @Override
    public void setMusicVolume(int volume) {
        // The volume is a percentage, so 100 gives a gain of 1.0; it is not clamped. While
        // playback is off, the effect processor's volume follows this gain too.
        musicGain = volume * 1.0f / 100;
        if (!playbackEnabled && audioEffect != null) {
            audioEffect.setVolume(musicGain);
        }
    }

    @Override
    public int getMicrophoneVolume() {
        return (int) (1.0f * microphoneGain * 100);
    }

    @Override
    public void setMicrophoneVolume(int volume) {
        // Used only as the microphone gain in the mixer.
        microphoneGain = volume * 1.0f / 100;
    }

    @Override
    public long getCurrentTime() {
        long position = 0;
        if (audioDecoder != null) {
            position = audioDecoder.getCurrentPosition();
        }
        return position;
    }

    @Override
    public void seekTo(long timeMs) {
        if (audioDecoder != null) {
            audioDecoder.seekTo(timeMs);
        }
    }

    @Override
    public void setAudioMixingListener(QNAudioMixingListener listener) {
        mixingListener = listener;
        if (audioDecoder != null) {
            audioDecoder.setListener(mixingListener);
        }
    }

    @Override
    public void setMicrophoneAudioSourceCallback(QNMicrophoneAudioSourceCallback sourceCallback) {
        microphoneCallback = sourceCallback;
    }

    @Override
    public void enablePlayBack(boolean enable) {
        // Moves the effect processor's volume to playbackGain or musicGain, to match where process
        // is now applied.
        playbackEnabled = enable;
        if (playbackEnabled && audioEffect != null) {
            audioEffect.setVolume(playbackGain);
        } else if (!playbackEnabled && audioEffect != null) {
            audioEffect.setVolume(musicGain);
        }
    }

    @Override
    public void onAudioSourceAvailable(ByteBuffer byteBuffer, int size, long tsInNanoTime) {
        // The registered microphone callback receives the raw microphone data before any mixing.
        // The unlocked check that follows is a fast path, and the same check is repeated under the
        // lock because stop may have nulled the fields.
        if (microphoneCallback != null) {
            microphoneCallback.onAudioSourceAvailable(byteBuffer, size, tsInNanoTime);
        }
        if (audioDecoder == null || mixer == null || resampler == null || !running) {
            return;
        }

        synchronized (this) {
            if (audioDecoder == null || mixer == null || resampler == null || !running) {
                return;
            }
            // fill audio data to resampledBuffer
            while (resampledBuffer.remaining() < size) {
                if (audioDecoder == null) {
                    return;
                }

                ByteBuffer sampleBuffer = audioDecoder.readBuffer();

                // When the decoder runs dry and passes remain, it rewinds to the start and reads
                // again.
                if (sampleBuffer == null && (loopsDone < loopCount || loopCount == -1)) {
                    loopsDone++;
                    audioDecoder.seekTo(0);
                    sampleBuffer = audioDecoder.readBuffer();
                }
                int resampled;

                if (sampleBuffer != null) {
                    int remaining = sampleBuffer.remaining();
                    if (tempBuffer == null || tempBuffer.capacity() < remaining) {
                        tempBuffer = ByteBuffer.allocateDirect(remaining);
                    } else {
                        tempBuffer.clear();
                    }
                    tempBuffer.put(sampleBuffer);
                    tempBuffer.flip();
                    // Resampled output is appended at the current limit, and the return value is
                    // the number of bytes written there.
                    resampled = resampler.resample(resamplerHandle, tempBuffer, tempBuffer.position(),
                            remaining, resampledBuffer, resampledBuffer.limit());
                    if (!playbackEnabled && audioEffect != null) {
                        audioEffect.process(resampledBuffer.array(), resampledBuffer.arrayOffset() + resampledBuffer.limit(), resampled);
                    }
                    audioDecoder.releaseBuffer();
                } else {
                    // At end of file the limit is extended to exactly size, so the loop exits. The
                    // final mix then uses whatever bytes that region already holds.
                    endOfFile = true;
                    resampled = size - resampledBuffer.limit();
                }
                resampledBuffer.limit(resampledBuffer.limit() + resampled);
            }

            if (mixer != null) {
                // The output goes back into the microphone buffer at its own position, so mixing
                // happens in place. 16 bits per sample is assumed.
                mixer.mix(mixerHandle, byteBuffer, byteBuffer.position(), microphoneGain, resampledBuffer,
                        resampledBuffer.position(), musicGain, byteBuffer, byteBuffer.position(),
                        16, size);

                // Moves the unread tail beyond size to the front, then flips so that position is 0
                // and limit is the tail length. For example, with 3000 bytes unread and a size of
                // 1920, 1080 bytes are kept.
                int remaining = resampledBuffer.remaining() - size;
                resampledBuffer.clear();
                if (remaining > 0) {
                    resampledBuffer.put(resampledBuffer.array(),
                            resampledBuffer.arrayOffset() + resampledBuffer.position() + size,
                            remaining);
                }
                resampledBuffer.flip();
            }

            if (playbackEnabled && audioEffect != null) {
                audioEffect.process(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), size);
            }

            // Stopping from here runs on the audio thread while holding the lock, and detaches
            // this object from the audio manager.
            if (endOfFile) {
                stopAudioMixing();
            }
        }
    }

    /**
     * Intentionally empty: mixing works from the short form only, which the audio manager's
     * adapter calls first.
     */
    @Override
    public void onAudioSourceAvailable(ByteBuffer byteBuffer, int size, int bitsPerSample, int sampleRate,
            int numberOfChannels, long tsInNanoTime) {

    }
}
