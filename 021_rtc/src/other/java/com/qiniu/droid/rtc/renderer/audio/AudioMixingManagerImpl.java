/*
 * Mixes music decoded from a file into the microphone stream and can also play it locally.
 * startAudioMixing sets up an AudioFileDecoder, a resampler to mono 16-bit at the recording rate,
 * a mixer and a PcmPlayer, and registers this object as WebRTC's microphone source callback. Each
 * microphone callback decodes until enough resampled music is buffered, mixes it into the
 * microphone buffer in place and keeps any extra bytes for the next call. stopAudioMixing frees
 * everything and also runs once the file and its loops are used up. Setup, teardown and the mixing
 * block all hold this object's lock.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.media.MediaFormat;

import com.qiniu.droid.rtc.QNAudioMixingListener;
import com.qiniu.droid.rtc.QNAudioMixingManager;
import com.qiniu.droid.rtc.QNMicrophoneAudioSourceCallback;
import com.qiniu.droid.rtc.utils.ModuleChecker;
import com.qiniu.droid.rtc.utils.PcmPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.webrtc.Logging;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class AudioMixingManagerImpl extends QNAudioMixingManager implements WebRtcAudioRecord.WebRtcAudioSourceCallback {

    /**
     * Checked once when the class loads; when false, startAudioMixing does nothing.
     */
    private static final boolean isAudioMixingAvailable = ModuleChecker.getInstance().isAudioMixAvailable();

    private AudioFileDecoder audioFileDecoder;
    private QNAudioMixingListener listener;
    /**
     * Gates the mixing path; volatile because the audio thread reads it before taking the lock.
     * Pause and resume only flip it, leaving the decoder where it was.
     */
    private volatile boolean playing = false;
    /**
     * Set when the decoder has nothing left and no loops remain; the callback then stops mixing
     * after its final mix.
     */
    private volatile boolean decodeFinished = false;
    /**
     * Chooses what the PcmPlayer plays: with playback on, the mixed microphone and music at
     * playbackVolume; off, only the resampled music at musicVolume.
     */
    private volatile boolean playbackEnabled = false;
    /**
     * Gains as fractions; the int API uses percent, so 80 becomes 0.8.
     */
    private float microphoneVolume = 1.0f;
    private float musicVolume = 1.0f;
    private float playbackVolume = 1.0f;

    private RTCAudioMixer audioMixer;
    private RTCAudioTransformer audioTransformer;

    /**
     * Native handles from init, passed to every later call and to destroy.
     */
    private long mixerHandle = 0;
    private long transformerHandle = 0;

    /**
     * Direct copy of each decoded buffer, reused unless a larger one is needed.
     */
    private ByteBuffer tempBuffer;
    private QNMicrophoneAudioSourceCallback microphoneCallback;

    /**
     * loopCount is the number of extra passes after the first, -1 for endless; loopsDone counts
     * rewinds to 0 already made.
     */
    private int loopCount = 0;
    private int loopsDone = 0;

    /**
     * Bytes per second of decoded input and of resampled output, used only to convert sizes in
     * toOutputSize.
     */
    private int inputFrameBytes;
    private int outputFrameBytes;
    /**
     * Resampled music not yet mixed lies between position and limit; resampling appends at the
     * limit and the mixer reads from the position.
     */
    private ByteBuffer resampledBuffer;
    private PcmPlayer volumeProcessor;

    public void enableMicrophoneCallback() {
        WebRtcAudioRecord.setMicrophoneAudioSourceCallback(this);
    }

    public void disableMicrophoneCallback() {
        WebRtcAudioRecord.setMicrophoneAudioSourceCallback(null);
    }

    @Override
    public synchronized void startAudioMixing(String filePath, int loopCount) {
        if (!isAudioMixingAvailable) {
            Logging.e("RTCAudioMixingManager", "audio mix module is not available !!!");
            return;
        }

        // Any earlier session is torn down first, so the listener hears onStopped before
        // onPreparing, and playback restarts from a fresh decoder.
        stopAudioMixing();
        enableMicrophoneCallback();

        this.loopCount = loopCount;
        decodeFinished = false;
        if (listener != null) {
            listener.onPreparing();
        }

        if (audioFileDecoder == null) {
            audioFileDecoder = new AudioFileDecoder();
            if (listener != null) {
                audioFileDecoder.setListener(listener);
            }
        }

        if (audioMixer == null) {
            audioMixer = new RTCAudioMixer();
        }

        // Uses the same 2048 that sizes resampledBuffer below.
        mixerHandle = audioMixer.init(2048);

        try {
            if (!audioFileDecoder.setDataSource(filePath)) {
                playing = false;
                return;
            }
            MediaFormat format = audioFileDecoder.getFormat();

            if (audioTransformer == null) {
                audioTransformer = new RTCAudioTransformer();
            }

            if (format != null) {
                // Music is resampled to 48000 Hz unless WebRTC's default rate was overridden, for
                // example to 16000 by AudioDeviceManager.
                int recordSamplingRate = 48000;
                if (WebRtcAudioUtils.isDefaultSampleRateOverridden()) {
                    recordSamplingRate = WebRtcAudioUtils.getDefaultSampleRateHz();
                }

                int decodeSamplingRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int decodeChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // A 44100 Hz stereo file gives 176,400 bytes per second in, and 48000 Hz mono
                // gives 96,000 out.
                inputFrameBytes = decodeSamplingRate * decodeChannels * 2; // 2 bytes for 16 bits per frame
                outputFrameBytes = recordSamplingRate * 1 * 2; // 1 channel, 2 bytes for 16 bits per frame

                transformerHandle = audioTransformer.init(
                        decodeSamplingRate,
                        decodeChannels,
                        16,
                        recordSamplingRate,
                        1,  // always mono
                        16);

                Logging.i("RTCAudioMixingManager", "decodeSampleRate: " + decodeSamplingRate + " decodeChannelCount: " + decodeChannels);

                volumeProcessor = new PcmPlayer();

                // The player is started only if init succeeds, and its volume follows the playback
                // mode.
                if (volumeProcessor.init(recordSamplingRate, 4, 2)) {
                    volumeProcessor.play();
                    if (playbackEnabled) {
                        volumeProcessor.setVolume(playbackVolume);
                    } else {
                        volumeProcessor.setVolume(musicVolume);
                    }
                }
            }

            // A handle of -1 is treated as a failed resampler init and ends setup with an error.
            if (transformerHandle == -1) {
                playing = false;
                if (listener != null) {
                    listener.onError(30001);
                }
                return;
            }

            // The largest decoded buffer is converted to its resampled size, and the buffer holds
            // enough such frames to cover 2048 bytes, doubled; 8192 input bytes of 44100 Hz stereo
            // become 4458, ceil(2048/4458) is 1, so capacity is 8916.
            int maxOutputBufferSize = audioFileDecoder.getMaxOutputBufferSize();
            int outputFrameSize = toOutputSize(maxOutputBufferSize);
            resampledBuffer = ByteBuffer.allocateDirect(outputFrameSize * (int) Math.ceil(2048.0 / outputFrameSize) * 2);
            // A limit of 0 marks the buffer empty before any music is decoded.
            resampledBuffer.limit(0);
            Logging.d("RTCAudioMixingManager", "ResampledFrames cap:" + resampledBuffer.capacity());

            playing = true;

        } catch (IOException e) {
            Logging.e("RTCAudioMixingManager", "io exception when set file path.");
            if (listener != null) {
                listener.onError(30003);
            }
            playing = false;
        }
    }

    @Override
    public synchronized void stopAudioMixing() {
        // The callback is detached first so the audio thread stops entering the mixing path.
        disableMicrophoneCallback();

        if (audioFileDecoder != null) {
            audioFileDecoder.release();
            audioFileDecoder = null;
        }

        if (audioTransformer != null) {
            audioTransformer.destroy(transformerHandle);
            audioTransformer = null;
        }

        if (audioMixer != null) {
            audioMixer.destroy(mixerHandle);
            audioMixer = null;
        }

        if (resampledBuffer != null) {
            resampledBuffer.clear();
            resampledBuffer = null;
        }

        if (tempBuffer != null) {
            tempBuffer.clear();
            tempBuffer = null;
        }

        if (volumeProcessor != null) {
            volumeProcessor.release();
            volumeProcessor = null;
        }

        // Counters and playing are reset so later callbacks skip mixing; onStopped is reported
        // even when nothing was running.
        loopsDone = 0;
        loopCount = 0;
        playing = false;

        if (listener != null) {
            listener.onStopped();
        }
    }

    @Override
    public void pauseAudioMixing() {
        playing = false;
        if (listener != null) {
            listener.onPaused();
        }
    }

    @Override
    public void resumeAudioMixing() {
        playing = true;
        if (listener != null) {
            listener.onResumed();
        }
    }

    @Override
    public long getDuration() {
        return audioFileDecoder != null ? audioFileDecoder.getDuration() : 0;
    }

    @Override
    public int getMusicVolume() {
        // Converts the gain back to percent, truncating.
        return (int) (1.0f * musicVolume * 100);
    }

    @Override
    public void setMusicVolume(int volume) {
        musicVolume = 1.0f * volume / 100;
        if (!playbackEnabled && volumeProcessor != null) {
            volumeProcessor.setVolume(musicVolume);
        }
    }

    @Override
    public int getMicrophoneVolume() {
        return (int) (1.0f * microphoneVolume * 100);
    }

    @Override
    public void setMicrophoneVolume(int volume) {
        microphoneVolume = 1.0f * volume / 100;
    }

    @Override
    public long getCurrentTime() {
        return audioFileDecoder != null ? audioFileDecoder.getCurrentTime() : 0;
    }

    @Override
    public void seekTo(long time) {
        if (audioFileDecoder != null) {
            audioFileDecoder.seekTo(time);
        }
    }

    @Override
    public void setAudioMixingListener(QNAudioMixingListener listener) {
        this.listener = listener;
        if (audioFileDecoder != null) {
            audioFileDecoder.setListener(listener);
        }
    }

    @Override
    public void setMicrophoneAudioSourceCallback(QNMicrophoneAudioSourceCallback callback) {
        microphoneCallback = callback;
    }

    @Override
    public void enablePlayBack(boolean enabled) {
        playbackEnabled = enabled;

        // Switching mode only retargets the player's volume; the write calls in
        // onAudioSourceAvailable pick which data is played.
        if (playbackEnabled && volumeProcessor != null) {
            volumeProcessor.setVolume(playbackVolume);
        } else if (!playbackEnabled && volumeProcessor != null) {
            volumeProcessor.setVolume(musicVolume);
        }
    }

    @Override
    public void onAudioSourceAvailable(ByteBuffer srcBuffer, int bytesRead, long tsInNanoTime) {
        // The app's microphone callback sees the microphone data before any music is mixed in.
        if (microphoneCallback != null) {
            microphoneCallback.onAudioSourceAvailable(srcBuffer, bytesRead, tsInNanoTime);
        }

        // Checked once without the lock to skip the idle case cheaply, then again under the lock
        // because stopAudioMixing may have run in between.
        if (audioFileDecoder != null && audioMixer != null && audioTransformer != null && playing) {
            synchronized (this) {
                if (audioFileDecoder != null && audioMixer != null && audioTransformer != null && playing) {

                    // Keeps decoding until at least bytesRead resampled bytes are buffered.
                    while (resampledBuffer.remaining() < bytesRead) {
                        if (audioFileDecoder == null) {
                            return;
                        }
                        ByteBuffer buffer = audioFileDecoder.readNextBuffer();

                        // At end of file with loops left, the decoder rewinds to 0 and reads
                        // again; with loopCount 2 this happens twice, with -1 every time.
                        if (buffer == null && (loopsDone < loopCount || loopCount == -1)) {
                            ++loopsDone;
                            audioFileDecoder.seekTo(0);
                            buffer = audioFileDecoder.readNextBuffer();
                        }

                        int resampledBytesRead;

                        if (buffer != null) {
                            int bufferSize = buffer.remaining();
                            if (tempBuffer == null || tempBuffer.capacity() < bufferSize) {
                                tempBuffer = ByteBuffer.allocateDirect(bufferSize);
                            } else {
                                tempBuffer.clear();
                            }
                            tempBuffer.put(buffer);
                            tempBuffer.flip();
                            int position = tempBuffer.position();

                            // New resampled bytes are written at the current limit, after those
                            // still waiting to be mixed.
                            resampledBytesRead = audioTransformer.resample(transformerHandle, tempBuffer, position, bufferSize, resampledBuffer,
                                    resampledBuffer.limit());

                            if (!playbackEnabled && volumeProcessor != null) {
                                volumeProcessor.write(resampledBuffer.array(), resampledBuffer.arrayOffset() + resampledBuffer.limit(), resampledBytesRead);
                            }

                            // The codec buffer is returned only after its bytes were copied and
                            // resampled.
                            audioFileDecoder.releaseOutputBuffer();
                        } else {
                            // With no music left, the limit is raised to bytesRead so the loop
                            // ends; with 300 bytes buffered and a 960-byte callback, 660 are
                            // added, and mixing stops after this mix.
                            decodeFinished = true;
                            resampledBytesRead = bytesRead - resampledBuffer.limit();
                        }
                        resampledBuffer.limit(resampledBuffer.limit() + resampledBytesRead);
                    }

                    if (audioMixer != null) {
                        // Mixes bytesRead bytes of 16-bit microphone and music at their gains and
                        // writes the result back into srcBuffer at its position.
                        audioMixer.mix(
                                mixerHandle,
                                srcBuffer,
                                srcBuffer.position(),
                                microphoneVolume,
                                resampledBuffer,
                                resampledBuffer.position(),
                                musicVolume,
                                srcBuffer,
                                srcBuffer.position(),
                                16,
                                bytesRead);

                        // keep the resampled bytes that were not mixed for the next callback
                        int remaining = resampledBuffer.remaining() - bytesRead;
                        // clear resets the position to 0 so the leftover bytes are copied to the
                        // front and flip makes them the readable content; 1500 buffered with 960
                        // mixed leaves 540 at the front.
                        resampledBuffer.clear();
                        if (remaining > 0) {
                            resampledBuffer.put(resampledBuffer.array(), resampledBuffer.arrayOffset() + resampledBuffer.position() + bytesRead, remaining);
                        }
                        resampledBuffer.flip();
                    }

                    // With playback on, the player gets the mixed result, so microphone and music
                    // are heard together.
                    if (playbackEnabled && volumeProcessor != null) {
                        volumeProcessor.write(srcBuffer.array(), srcBuffer.arrayOffset() + srcBuffer.position(), bytesRead);
                    }

                    // Stopping runs inside the lock after the last mix, and later callbacks find
                    // everything freed.
                    if (decodeFinished) {
                        stopAudioMixing();
                    }
                }
            }
        }
    }

    /**
     * Scales a byte count by the ratio of output to input bytes per second, truncating; 4096 bytes
     * of 44100 Hz stereo become 2229 bytes at 48000 Hz mono.
     */
    private int toOutputSize(int inputBytes) {
        return (int) (1.0 * inputBytes / inputFrameBytes * outputFrameBytes);
    }
}
