/*
 * Mixes a decoded audio file into microphone audio as it is captured. startAudioMixing registers
 * this object as the callback of the audio source provider, opens the file player, and creates the
 * native mixer, resampler and volume processor. Each microphone buffer then arrives in
 * onAudioSourceAvailable, which tops up a queue of file audio converted to the recording format
 * and mixes it in place into the microphone buffer. stopAudioMixing detaches from the source and
 * releases these objects, and is also called when the file runs out. The mixing flag gates
 * processing, so pause and resume only toggle it.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.media.AudioFormat;
import android.media.MediaFormat;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioMixingListener;
import com.qiniu.droid.rtc.QNAudioMixingManager;
import com.qiniu.droid.rtc.QNAudioSourceCallback;
import com.qiniu.droid.rtc.QNMicrophoneAudioSourceCallback;
import com.qiniu.droid.rtc.util.AudioVolumeProcessor;
import com.qiniu.droid.rtc.util.Logger;
import com.qiniu.droid.rtc.util.FeatureConfig;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * RTCAudioMixingManager 实现类
 */
public class MixingAudioSource extends QNAudioMixingManager implements QNAudioSourceCallback {
    /**
     * Lifecycle reported to the listener; while the state is INVALID or STOPPED, stopAudioMixing
     * does not fire onStopped.
     */
    private enum MixingState {
        INVALID, PREPARING, PLAYING, PAUSED, RESUMED, STOPPED, ERROR
    }

    private MixingState state = MixingState.INVALID;
    /**
     * Set by the audio callback when the file has no frame left and no loop remains; it makes that
     * callback call stopAudioMixing before returning.
     */
    private volatile boolean reachedEnd;

    private QNAudioMixingListener mixingListener;

    /**
     * Read on the audio thread outside the lock as a fast check. It is false while paused, stopped
     * or after a setup failure.
     */
    private volatile boolean mixing;
    private static final boolean mixingAvailable;
    private QNMicrophoneAudioSourceCallback sourceCallback;

    static {
        // Fixed once per class load; when false, startAudioMixing only logs an error.
        mixingAvailable = FeatureConfig.getInstance().isAudioMixAvailable();
    }

    /**
     * 初始化混音用的 AudioSource
     */
    public MixingAudioSource(QNAudioFormat audioFormat, AudioSourceProvider audioSource) {
        // Gains start at 1.0 (volume 100), and loopCount 0 means the file plays once.
        mixing = false;
        reachedEnd = false;
        playbackEnable = false;
        microphoneGain = 1.0F;
        musicGain = 1.0F;
        playbackGain = 1.0F;
        this.audioFormat = audioFormat;
        mixerHandle = 0;
        transformerHandle = 0;
        loopCount = 0;
        loopsDone = 0;
        this.audioSource = audioSource;
    }

    @Override
    public void startAudioMixing(String pathOrUrl, int loopCount) {
        if (!mixingAvailable) {
            Logger.error("RTCAudioMixingManager", "audio mix module is not available !!!");
            return;
        }

        // Tearing down any previous session also detaches from the source, so attachToSource has
        // to come after it.
        stopAudioMixing();
        attachToSource();
        synchronized (this) {
            // -1 loops forever; any other value is the number of replays after the first pass,
            // e.g. 2 gives three passes.
            this.loopCount = loopCount;
            reachedEnd = false;
            state = MixingState.PREPARING;
            if (mixingListener != null) {
                mixingListener.onPreparing();
            }

            // The preceding stop nulls the player, so a new one is normally built here and given
            // the current listener.
            if (filePlayer == null) {
                filePlayer = new AudioFilePlayer();
                if (mixingListener != null) {
                    filePlayer.setAudioMixingListener(mixingListener);
                }
            }

            if (mixer == null) {
                mixer = new RTCAudioMixer();
            }
            // The returned handle identifies this mixer in later mix and destroy calls.
            mixerHandle = mixer.init(2048);

            try {
                boolean ret = filePlayer.setFilePath(pathOrUrl);
                // A path the player rejects ends setup in ERROR without a listener callback;
                // mixing stays false, so the audio callback does nothing.
                if (!ret) {
                    mixing = false;
                    state = MixingState.ERROR;
                    return;
                }

                MediaFormat mediaFormat = filePlayer.getMediaFormat();
                if (transformer == null) {
                    transformer = new RTCAudioTransformer();
                }
                int decodeSampleRate = 0;
                int decodeChannelCount = 0;
                int recordSampleRate = 0;
                int recordChannelCount = 0;
                if (mediaFormat != null) {
                    recordSampleRate = audioFormat.getSampleRate();
                    recordChannelCount = audioFormat.getChannels();
                    decodeSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    decodeChannelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    int sampleBits = audioFormat.getBitsPerSample();
                    // Bytes per second of decoded and of recorded PCM, e.g. 44100 Hz × 2 channels
                    // × 2 bytes = 176400 and 48000 × 1 × 2 = 96000. Their ratio converts file
                    // frame sizes to recording sizes in toRecordBytes.
                    decodeFrameBytes = decodeSampleRate * decodeChannelCount * (sampleBits / 8);
                    recordFrameBytes = recordSampleRate * recordChannelCount * (sampleBits / 8);
                    transformerHandle = transformer.init(decodeSampleRate, decodeChannelCount, sampleBits, recordSampleRate,
                            recordChannelCount, sampleBits);
                    Logger.debug("RTCAudioMixingManager", "decodeSampleRate: " + decodeSampleRate +
                            " decodeChannelCount: " + decodeChannelCount +
                            " recordSampleRate: " + recordSampleRate +
                            " recordChannelCount: " + recordChannelCount);
                    volumeProcessor = new AudioVolumeProcessor();
                    // Local monitoring uses the recording format; its volume follows playbackGain
                    // when playback is enabled, else musicGain.
                    int channelConfig = recordChannelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                    if (volumeProcessor.init(recordSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT)) {
                        volumeProcessor.start();
                        if (playbackEnable) {
                            volumeProcessor.setVolume(playbackGain);
                        } else {
                            volumeProcessor.setVolume(musicGain);
                        }
                    }
                }

                // A resampler init that returns -1 aborts setup with listener error 30001.
                if (transformerHandle == -1) {
                    mixing = false;
                    state = MixingState.ERROR;
                    if (mixingListener != null) {
                        mixingListener.onError(30001);
                    }
                    return;
                }

                int fileFrameBytes = filePlayer.getFrameBytes();
                int copyFileFrameBytes = toRecordBytes(fileFrameBytes);
                // Capacity is a whole number of converted file frames covering at least 2048
                // bytes, doubled. E.g. a 4096-byte decoded frame at 176400 vs 96000 bytes per
                // second converts to 2229 bytes; ceil(2048 / 2229) = 1, so capacity = 2229 × 1 × 2
                // = 4458.
                int resampleBufferCap = copyFileFrameBytes * (int) Math.ceil(2048.0 / copyFileFrameBytes) * 2;
                resampledFrames = ByteBuffer.allocateDirect(resampleBufferCap);
                // A limit of 0 marks the queue empty: new music is appended by raising the limit,
                // and it is consumed from position.
                resampledFrames.limit(0);
                Logger.info("RTCAudioMixingManager", "ResampledFrames cap:" + resampledFrames.capacity());
                mixing = true;
            } catch (IOException e) {
                Logger.error("RTCAudioMixingManager", "io exception when set file path.");
                state = MixingState.ERROR;
                if (mixingListener != null) {
                    mixingListener.onError(30003);
                }
                mixing = false;
            }
        }
    }


    @Override
    public void onAudioSourceAvailable(ByteBuffer srcBuffer, int size, int bitsPerSample, int sampleRate,
                                       int channelCount, long ts) {
    }


    @Override
    public void onAudioSourceAvailable(ByteBuffer srcBuffer, int size, long ts) {
        // The raw microphone buffer goes to the external callback before any mixing, even while
        // mixing is off.
        if (sourceCallback != null) {
            sourceCallback.onAudioSourceAvailable(srcBuffer, size, ts);
        }

        // Checking first without the lock avoids locking on every buffer when idle. The check is
        // repeated under the lock because stopAudioMixing may null these fields in between.
        if (filePlayer == null ||
                mixer == null ||
                transformer == null ||
                !mixing) {
            return;
        }
        synchronized (this) {
            if (filePlayer == null ||
                    mixer == null ||
                    transformer == null ||
                    !mixing) {
                return;
            }
            // Reads and converts file frames until at least size bytes of music are queued for
            // this microphone buffer.
            while (resampledFrames.remaining() < size) {
                ByteBuffer data;
                if (filePlayer == null) {
                    return;
                }
                data = filePlayer.readFrame();
                // 文件读完后按循环次数从头开始，-1 表示无限循环
                if (data == null && (loopsDone < loopCount || loopCount == -1)) {
                    loopsDone++;
                    filePlayer.seekTo(0L);
                    data = filePlayer.readFrame();
                }

                int copySize;

                if (data != null) {
                    state = MixingState.PLAYING;
                    copySize = data.remaining();

                    // fileFrames is reused when large enough and reallocated otherwise, so within
                    // a session its capacity only grows.
                    if (fileFrames != null && fileFrames.capacity() >= copySize) {
                        fileFrames.clear();
                    } else {
                        fileFrames = ByteBuffer.allocateDirect(copySize);
                    }
                    fileFrames.put(data);
                    fileFrames.flip();

                    // Resampled output is written just past the current limit; the returned byte
                    // count extends the limit at the bottom of the loop.
                    copySize = transformer.resample(transformerHandle, fileFrames, fileFrames.position(), copySize,
                            resampledFrames, resampledFrames.limit());

                    if (!playbackEnable && volumeProcessor != null) {
                        volumeProcessor.write(resampledFrames.array(), resampledFrames.arrayOffset() + resampledFrames.limit(), copySize);
                    }
                    filePlayer.releaseFrame();
                } else {
                    // At end of file, copySize raises the limit to exactly size, so the loop exits
                    // and the queue is mixed one last time before stopping.
                    reachedEnd = true;
                    copySize = size - resampledFrames.limit();
                }
                resampledFrames.limit(resampledFrames.limit() + copySize);
            }

            if (mixer != null) {
                // Mixes size bytes of 16-bit microphone audio with the queued music, each scaled
                // by its gain, and writes the result back into srcBuffer at its position.
                mixer.mix(mixerHandle, srcBuffer, srcBuffer.position(), microphoneGain,
                        resampledFrames, resampledFrames.position(), musicGain,
                        srcBuffer, srcBuffer.position(), 16, size);

                // Bytes queued beyond this buffer are moved to the front, and flip leaves position
                // 0 with the limit at the leftover count. E.g. 4458 queued with size 1920 leaves
                // 2538 bytes for the next callback.
                int remaining = (resampledFrames.remaining() - size);
                resampledFrames.clear();
                if (remaining > 0) {
                    resampledFrames.put(resampledFrames.array(), resampledFrames.arrayOffset() + resampledFrames.position() + size, remaining);
                }
                resampledFrames.flip();
            }

            // With playback enabled, the mixed microphone output is played locally instead of the
            // music alone.
            if (playbackEnable && volumeProcessor != null) {
                volumeProcessor.write(srcBuffer.array(), srcBuffer.arrayOffset() + srcBuffer.position(), size);
            }

            // Stopping here, under the lock, releases everything and fires onStopped on the audio
            // thread.
            if (reachedEnd) {
                stopAudioMixing();
            }
        }
    }

    /**
     * Scales a decoded byte count by recorded over decoded bytes per second, truncating; e.g. 4096
     * × 96000 / 176400 gives 2229.
     */
    private int toRecordBytes(int decodedFileFrameBytes) {
        return (int) ((1.0 * decodedFileFrameBytes / decodeFrameBytes) * recordFrameBytes);
    }

    @Override
    public void stopAudioMixing() {
        if (filePlayer != null) {
            filePlayer.stop();
        }

        // Detaching happens before the lock is taken, so an audio callback already in progress,
        // which holds the lock, finishes before the resources are released.
        detachFromSource();
        synchronized (this) {
            if (filePlayer != null) {
                filePlayer.release();
                filePlayer = null;
            }
            if (transformer != null) {
                transformer.destroy(transformerHandle);
                transformer = null;
            }
            if (mixer != null) {
                mixer.destroy(mixerHandle);
                mixer = null;
            }
            if (resampledFrames != null) {
                resampledFrames.clear();
                resampledFrames = null;
            }
            if (fileFrames != null) {
                fileFrames.clear();
                fileFrames = null;
            }
            if (volumeProcessor != null) {
                volumeProcessor.release();
                volumeProcessor = null;
            }
            loopsDone = 0;
            loopCount = 0;
            mixing = false;
            // The state check keeps onStopped from firing before any start, and from firing twice
            // when stop runs again, e.g. from startAudioMixing.
            if (mixingListener != null && state != MixingState.INVALID && state != MixingState.STOPPED) {
                mixingListener.onStopped();
            }
            state = MixingState.STOPPED;
        }
    }

    @Override
    public void pauseAudioMixing() {
        // Only the flag changes: the file position and native objects stay, and microphone buffers
        // pass through unmixed meanwhile.
        mixing = false;
        state = MixingState.PAUSED;
        if (mixingListener != null) {
            mixingListener.onPaused();
        }
    }

    @Override
    public void resumeAudioMixing() {
        mixing = true;
        state = MixingState.RESUMED;
        if (mixingListener != null) {
            mixingListener.onResumed();
        }
    }

    @Override
    public long getDuration() {
        if (filePlayer != null) {
            return filePlayer.getDuration();
        } else {
            return 0;
        }
    }

    @Override
    public int getMusicVolume() {
        // A gain of 1.0 maps to volume 100; e.g. setMusicVolume(50) gives a gain of 0.5, which
        // reads back as 50.
        return (int) (100 * 1.0F * musicGain);
    }

    @Override
    public void setMusicVolume(int volume) {
        musicGain = volume * 1.0F / 100;
        // The local volume processor follows musicGain only when playback is off; with playback on
        // it uses playbackGain.
        if (!playbackEnable && volumeProcessor != null) {
            volumeProcessor.setVolume(musicGain);
        }
    }

    @Override
    public int getMicrophoneVolume() {
        return (int) (100 * 1.0F * microphoneGain);
    }

    @Override
    public void setMicrophoneVolume(int volume) {
        microphoneGain = volume * 1.0F / 100;
    }

    @Override
    public long getCurrentTime() {
        if (filePlayer != null) {
            return filePlayer.getCurrentTime();
        } else {
            return 0;
        }
    }

    @Override
    public void seekTo(long toPositionMs) {
        if (filePlayer != null) {
            filePlayer.seekTo(toPositionMs);
        }
    }

    @Override
    public void setAudioMixingListener(QNAudioMixingListener audioMixingListener) {
        mixingListener = audioMixingListener;
        // The listener is also handed to a live player; a player created later gets it in
        // startAudioMixing.
        if (filePlayer != null) {
            filePlayer.setAudioMixingListener(audioMixingListener);
        }
    }

    @Override
    public void setMicrophoneAudioSourceCallback(QNMicrophoneAudioSourceCallback callback) {
        this.sourceCallback = callback;
    }

    @Override
    public void enablePlayBack(boolean enable) {
        // Switches what is heard locally: with playback on, the mixed microphone output is written
        // at playbackGain; with it off, only the music is written at musicGain.
        playbackEnable = enable;
        if (playbackEnable && volumeProcessor != null) {
            volumeProcessor.setVolume(playbackGain);
        } else if (!playbackEnable && volumeProcessor != null) {
            volumeProcessor.setVolume(musicGain);
        }
    }

    /**
     * Read by the audio thread without the lock.
     */
    private volatile boolean playbackEnable;

    private float microphoneGain;

    private float musicGain;

    private float playbackGain;

    private ByteBuffer fileFrames;

    private ByteBuffer resampledFrames;

    private QNAudioFormat audioFormat;

    private AudioSourceProvider audioSource;

    private long mixerHandle;

    private long transformerHandle;

    private RTCAudioTransformer transformer;

    private RTCAudioMixer mixer;

    private AudioFilePlayer filePlayer;

    private AudioVolumeProcessor volumeProcessor;

    private int loopCount;

    private int loopsDone;

    /**
     * Bytes per second of decoded file PCM and of recorded PCM, set in startAudioMixing and used
     * by toRecordBytes.
     */
    private int decodeFrameBytes;

    private int recordFrameBytes;

    /**
     * Makes this object the receiver of microphone buffers from the provider; detachFromSource
     * clears it by passing null.
     */
    public void attachToSource() {
        audioSource.setAudioSourceCallback(this);
    }

    public void detachFromSource() {
        audioSource.setAudioSourceCallback(null);
    }

}
