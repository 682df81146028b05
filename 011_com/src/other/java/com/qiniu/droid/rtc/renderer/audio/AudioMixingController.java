/*
 * Mixes a decoded music file into the microphone capture stream, in place, as each microphone
 * buffer arrives from the audio source hub. startAudioMixing first stops any earlier run and
 * registers this object as the hub's callback. It then opens the decoder, sets up a resampler from
 * the file's rate and channels to the recorder's, a native mixer and a PCM player for local
 * playback, and sets prepared. onAudioSourceAvailable decodes and resamples until enough music is
 * buffered, mixes it into the microphone buffer using the two gains, keeps any surplus for the
 * next call, and stops with onCompleted at the end of the file. The lock on this object orders
 * these steps against stopInternal, while pause and resume only flip the volatile prepared flag.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.media.AudioFormat;
import android.media.MediaFormat;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioMixingListener;
import com.qiniu.droid.rtc.QNAudioMixingManager;
import com.qiniu.droid.rtc.QNAudioSourceCallback;
import com.qiniu.droid.rtc.QNMicrophoneAudioSourceCallback;
import com.qiniu.droid.rtc.support.FeatureSupport;
import com.qiniu.droid.rtc.support.Logger;
import com.qiniu.droid.rtc.support.PcmPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioMixingController extends QNAudioMixingManager implements QNAudioSourceCallback {
    /**
     * Read once when the class loads; when it is false, startAudioMixing only logs an error and
     * returns.
     */
    private static final boolean mixingAvailable = FeatureSupport.getInstance().isAudioMixingAvailable();

    private QNAudioFormat format;
    /**
     * Gates mixing in the callback: it becomes true only after a successful start or a resume, and
     * pause, stop and every failure clear it.
     */
    private volatile boolean prepared = false;
    private volatile boolean endOfFile = false;
    private volatile boolean playbackEnabled = false;
    private QNAudioMixingListener listener;

    private float microphoneGain = 1.0f;
    private float musicGain = 1.0f;
    private float playbackGain = 1.0f;              // only affect playback

    /**
     * Reusable copy of the most recent decoded frame, reallocated only when a frame is larger than
     * its capacity.
     */
    private ByteBuffer decodedBuffer;
    /**
     * Holds music already converted to the recorder format; the bytes from position to limit are
     * the part not yet mixed, and position is 0 between callbacks.
     */
    private ByteBuffer resampledBuffer;
    private RTCAudioMixer mixer;
    private RTCAudioTransformer resampler;
    private AudioFileDecoder fileDecoder;

    private PcmPlayer playbackSink;

    private AudioSourceHub sourceHub;
    private QNMicrophoneAudioSourceCallback microphoneCallback;

    private long mixerHandle = 0;
    private long resamplerHandle = 0;
    private int decodedFrameBytes;          // bytes per second from decoder
    private int recordFrameBytes;           // bytes per second from recorder

    /**
     * Number of extra passes through the file, where -1 repeats forever; loopsDone counts the
     * rewinds made so far.
     */
    private int loopCount = 0;
    private int loopsDone = 0;

    private MixingState state = MixingState.INVALID;

    public AudioMixingController(QNAudioFormat format, AudioSourceHub sourceHub) {
        this.format = format;
        this.sourceHub = sourceHub;
    }

    public void registerSourceCallback() {
        sourceHub.setAudioSourceCallback(this);
    }

    public void unregisterSourceCallback() {
        sourceHub.setAudioSourceCallback(null);
    }

    @Override
    public void startAudioMixing(String audioPath, int loopTime) {
        if (!mixingAvailable) {
            Logger.error("RTCAudioMixingManager", "audio mix module is not available !!!");
            return;
        }
        // Stopping first frees the previous decoder, mixer, resampler and player, so the checks
        // below create fresh ones.
        stopAudioMixing();
        registerSourceCallback();

        synchronized (this) {
            loopCount = loopTime;

            endOfFile = false;
            state = MixingState.PREPARING;

            if (listener != null) {
                listener.onPreparing();
            }

            if (fileDecoder == null) {
                fileDecoder = new AudioFileDecoder();
                if (listener != null) {
                    fileDecoder.setListener(listener);
                }
            }

            if (mixer == null) {
                mixer = new RTCAudioMixer();
            }

            mixerHandle = mixer.init(2048);
            try {
                // A false result from open marks ERROR without notifying the listener, unlike the
                // two failures further down.
                if (!fileDecoder.open(audioPath)) {
                    prepared = false;
                    state = MixingState.ERROR;
                    return;
                }

                MediaFormat fileFormat = fileDecoder.getMediaFormat();
                if (resampler == null) {
                    resampler = new RTCAudioTransformer();
                }

                if (fileFormat != null) {
                    int recorderSampleRate = format.getSampleRate();
                    int recorderChannelCount = format.getChannels();

                    int decoderSampleRate = fileFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int decoderChannelCount = fileFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    int mBitsPerSample = format.getBitsPerSample();

                    // Both values are bytes per second and use the recorder's bits per sample for
                    // both sides; for example, a 44100 Hz stereo file at 16 bits gives 176400, and
                    // a 48000 Hz mono recorder gives 96000.
                    decodedFrameBytes = decoderSampleRate * decoderChannelCount * (mBitsPerSample / 8);
                    recordFrameBytes = recorderSampleRate * recorderChannelCount * (mBitsPerSample / 8);

                    resamplerHandle =
                            resampler.init(decoderSampleRate, decoderChannelCount, mBitsPerSample, recorderSampleRate, recorderChannelCount, mBitsPerSample);

                    Logger.debug("RTCAudioMixingManager", "decodeSampleRate: " + decoderSampleRate + " decodeChannelCount: "
                            + decoderChannelCount + " recordSampleRate: " + recorderSampleRate + " recordChannelCount: " + recorderChannelCount);

                    // local playback of the music, or of the mixed stream while playback is enabled
                    playbackSink = new PcmPlayer();
                    // A mono recorder gets mono output; any other channel count gets stereo.
                    boolean initialized = playbackSink.init(recorderSampleRate, recorderChannelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                    if (initialized) {
                        playbackSink.start();
                        // With playback enabled the sink plays the mixed stream at playbackGain;
                        // otherwise it plays only the music at musicGain.
                        if (playbackEnabled) {
                            playbackSink.setVolume(playbackGain);
                        } else {
                            playbackSink.setVolume(musicGain);
                        }
                    }
                }

                // Also reached when fileFormat is null, in which case resamplerHandle keeps its
                // previous value; a -1 from resampler init is reported as error 30001.
                if (resamplerHandle == -1) {
                    prepared = false;
                    state = MixingState.ERROR;

                    if (listener != null) {
                        listener.onError(30001);
                    }
                    return;
                }

                // Converts the decoder's frame size into the equivalent byte count after
                // resampling.
                int recordFrameSize = scaleFrameSize(fileDecoder.getFrameSize());
                // The capacity is twice a whole number of resampled frames covering at least 2048
                // bytes: a 2229-byte frame gives 2229 × 1 × 2 = 4458, and a 1000-byte frame gives
                // 1000 × 3 × 2 = 6000.
                resampledBuffer = ByteBuffer.allocateDirect(recordFrameSize * (int) Math.ceil(2048.0 / recordFrameSize) * 2);
                // A limit of 0 marks the buffer as empty before the first callback.
                resampledBuffer.limit(0);

                Logger.info("RTCAudioMixingManager", "ResampledFrames cap:" + resampledBuffer.capacity());
                prepared = true;
            } catch (IOException e) {
                Logger.error("RTCAudioMixingManager", "io exception when set file path.");

                state = MixingState.ERROR;

                if (listener != null) {
                    listener.onError(30003);
                }
                prepared = false;
            }
        }
    }

    private int scaleFrameSize(int fileFrameBytes) {
        // With the example rates above, 4096 decoded bytes scale to 4096 / 176400 × 96000 ≈
        // 2229.1, which is truncated to 2229.
        return (int) (1.0 * fileFrameBytes / decodedFrameBytes * recordFrameBytes);
    }

    @Override
    public void stopAudioMixing() {
        stopInternal(false);
    }

    public void stopInternal(boolean eof) {
        if (fileDecoder != null) {
            fileDecoder.stop();
        }

        unregisterSourceCallback();

        synchronized (this) {
            if (fileDecoder != null) {
                fileDecoder.release();
                fileDecoder = null;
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

            if (decodedBuffer != null) {
                decodedBuffer.clear();
                decodedBuffer = null;
            }

            if (playbackSink != null) {
                playbackSink.release();
                playbackSink = null;
            }

            loopsDone = 0;
            loopCount = 0;
            prepared = false;

            // Notifies only when a run was started and not already stopped, so repeated stops
            // report once; eof chooses onCompleted over onStopped.
            if (listener != null && state != MixingState.INVALID && state != MixingState.STOPPED) {
                if (eof) {
                    listener.onCompleted();
                } else {
                    listener.onStopped();
                }
            }
            state = MixingState.STOPPED;
        }
    }

    @Override
    public void pauseAudioMixing() {
        // Pause leaves the decoder and buffers in place, so the callback passes microphone audio
        // through unmixed and the file position does not advance.
        prepared = false;
        state = MixingState.PAUSED;
        if (listener != null) {
            listener.onPaused();
        }
    }

    @Override
    public void resumeAudioMixing() {
        // Sets prepared even when no file is open; the null checks in the callback still keep
        // mixing off in that case.
        prepared = true;
        state = MixingState.RESUMED;
        if (listener != null) {
            listener.onResumed();
        }
    }

    @Override
    public long getDuration() {
        if (fileDecoder != null) {
            return fileDecoder.getDuration();
        }
        return 0;
    }

    @Override
    public int getMusicVolume() {
        // Volumes map 0–100 to a gain of 0.0–1.0 with no clamping; setting 50 stores 0.5 and reads
        // back as 50.
        return (int) (1.0f * musicGain * 100);
    }

    @Override
    public void setMusicVolume(int volume) {
        this.musicGain = 1.0f * volume / 100;

        // While playback is enabled the sink stays at playbackGain, so the new music gain reaches
        // the player only once playback is disabled.
        if (!playbackEnabled && playbackSink != null) {
            playbackSink.setVolume(musicGain);
        }
    }

    @Override
    public int getMicrophoneVolume() {
        return (int) (1.0f * microphoneGain * 100);
    }

    @Override
    public void setMicrophoneVolume(int volume) {
        // Used only as the microphone weight in the mix.
        this.microphoneGain = 1.0f * volume / 100;
    }

    @Override
    public long getCurrentTime() {
        if (fileDecoder != null) {
            return fileDecoder.getCurrentTime();
        }

        return 0;
    }

    @Override
    public void seekTo(long time) {
        if (fileDecoder != null) {
            fileDecoder.seekTo(time);
        }
    }

    @Override
    public void setAudioMixingListener(QNAudioMixingListener mixingListener) {
        listener = mixingListener;
        // A decoder created later receives the listener inside startAudioMixing instead.
        if (fileDecoder != null) {
            fileDecoder.setListener(mixingListener);
        }
    }

    @Override
    public void setMicrophoneAudioSourceCallback(QNMicrophoneAudioSourceCallback listener) {
        microphoneCallback = listener;
    }

    @Override
    public void enablePlayBack(boolean enabled) {
        playbackEnabled = enabled;

        if (playbackEnabled && playbackSink != null) {
            playbackSink.setVolume(playbackGain);
        } else if (!playbackEnabled && playbackSink != null) {
            playbackSink.setVolume(musicGain);
        }
    }

    @Override
    public void onAudioSourceAvailable(ByteBuffer sourceBuffer, int sourceLength, long timeStamp) {
        // The raw microphone buffer is forwarded before any mixing, including while paused or
        // stopped.
        if (microphoneCallback != null) {
            microphoneCallback.onAudioSourceAvailable(sourceBuffer, sourceLength, timeStamp);
        }

        // An unlocked check on the volatile flag avoids taking the lock when there is nothing to
        // mix; it is repeated inside because stopInternal may run in between.
        if (fileDecoder == null || mixer == null || resampler == null || !prepared) {
            return;
        }

        synchronized (this) {
            if (fileDecoder == null || mixer == null || resampler == null || !prepared) {
                return;
            }

            // Keeps decoding until at least sourceLength unmixed bytes are buffered; for example,
            // needing 1920 bytes with 800 buffered takes at least one more resampled frame.
            while (resampledBuffer.remaining() < sourceLength) {
                if (fileDecoder == null) {
                    return;
                }

                ByteBuffer decodedFrame = fileDecoder.readFrame();
                int resampledFrameLength = 0;
                // With loopCount 2, the first two ends of file rewind and the third ends the run,
                // so the file plays three times.
                if (decodedFrame == null && (loopsDone < loopCount || loopCount == -1)) {
                    loopsDone++;
                    fileDecoder.seekTo(0);
                    decodedFrame = fileDecoder.readFrame();
                }

                if (decodedFrame != null) {
                    state = MixingState.PLAYING;

                    int decodedFrameLength = decodedFrame.remaining();
                    // The decoder's frame is copied so that it can be handed back with
                    // releaseFrame below.
                    if (decodedBuffer == null || decodedBuffer.capacity() < decodedFrameLength) {
                        decodedBuffer = ByteBuffer.allocateDirect(decodedFrameLength);
                    } else {
                        decodedBuffer.clear();
                    }

                    decodedBuffer.put(decodedFrame);

                    decodedBuffer.flip();
                    // Appends the resampled bytes at the current limit, after the data not yet
                    // mixed.
                    resampledFrameLength =
                            resampler.resample(resamplerHandle, decodedBuffer, decodedBuffer.position(), decodedFrameLength, resampledBuffer, resampledBuffer.limit());

                    // Without playback enabled, the player receives only the music, one resampled
                    // chunk at a time.
                    if (!playbackEnabled && playbackSink != null) {
                        playbackSink.write(resampledBuffer.array(), resampledBuffer.arrayOffset() + resampledBuffer.limit(), resampledFrameLength);
                    }
                    fileDecoder.releaseFrame();
                } else {

                    // At end of file the limit is pushed to exactly sourceLength so the loop ends
                    // and this last buffer is still mixed; the run stops after the mix.
                    endOfFile = true;
                    resampledFrameLength = sourceLength - resampledBuffer.limit();
                }
                resampledBuffer.limit(resampledBuffer.limit() + resampledFrameLength);
            }

            if (mixer != null)
            {
                // Writes the mixed 16-bit result back into sourceBuffer at its position, replacing
                // the microphone samples.
                mixer.mix(mixerHandle,
                        sourceBuffer, sourceBuffer.position(), microphoneGain,
                        resampledBuffer, resampledBuffer.position(), musicGain,
                        sourceBuffer, sourceBuffer.position(), 16, sourceLength);

                // Surplus beyond this call moves to the start of the buffer: with 4458 bytes
                // buffered and 1920 used, 2538 bytes carry over and become the new limit after the
                // flip.
                int restLength = resampledBuffer.remaining() - sourceLength;
                resampledBuffer.clear();

                if (restLength > 0) {
                    resampledBuffer.put(resampledBuffer.array(), resampledBuffer.arrayOffset() + resampledBuffer.position() + sourceLength, restLength);
                }
                resampledBuffer.flip();
            }

            // With playback enabled, the player receives the mixed microphone buffer instead of
            // the music alone.
            if (playbackEnabled && playbackSink != null) {
                playbackSink.write(sourceBuffer.array(), sourceBuffer.arrayOffset() + sourceBuffer.position(), sourceLength);
            }

            if (endOfFile) {
                // Java monitors are reentrant, so stopping from inside the lock works; this
                // unregisters the callback and reports onCompleted.
                stopInternal(true);
            }
        }
    }

    @Override
    public void onAudioSourceAvailable(ByteBuffer sourceBuffer, int sourceLength, int bitsPerSample, int sampleRate, int channelCount,
                                       long timeStamp) {

    }

    private enum MixingState {
        INVALID, PREPARING, PLAYING, PAUSED, RESUMED, STOPPED, ERROR
    }
}
