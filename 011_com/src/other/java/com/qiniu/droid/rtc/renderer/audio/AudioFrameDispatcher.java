/*
 * Produces a steady stream of 20 ms PCM frames for listeners by polling two inputs of an audio
 * source hub on a fixed-rate timer. On each tick it reads a primary and a secondary frame. It
 * sends silence when neither has data, the one that has data when only one does, and a 1:1 mix
 * when both do. The first listener added starts the reader and the timer task. Removing the last
 * listener cancels the task, stops the reader and frees the native mixer, while the Timer thread
 * itself lives until finalization. Every listener receives the same frame object, and timestamps
 * restart at zero on each start.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrame;
import com.qiniu.droid.rtc.QNAudioFrameListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioFrameDispatcher {

    private final AudioSourceHub audioSource;
    private final QNAudioFormat format;
    /**
     * Copy-on-write, so the dispatch loop iterates over a snapshot and an add or remove during
     * delivery does not disturb it.
     */
    private final List<QNAudioFrameListener> listeners = new CopyOnWriteArrayList<>();
    private final com.qiniu.droid.rtc.support.AudioFrameUtils.FrameDuration mode;
    private final int frameBytes;
    private final long frameDurationMs;
    /**
     * Each buffer holds exactly one 20 ms frame; all four are allocated once and reused on every
     * tick.
     */
    private final ByteBuffer silenceBuffer, firstBuffer, secondBuffer, mixedBuffer;
    private Timer timer;
    private TimerTask timerTask;
    private RTCAudioMixer mixer;
    private long mixerHandle;
    private final AudioSourceReader sourceReader;

    private long timestampMs;

    public AudioFrameDispatcher(AudioSourceHub source, QNAudioFormat format) {
        audioSource = source;
        this.format = format;
        mode = com.qiniu.droid.rtc.support.AudioFrameUtils.FrameDuration.k20Ms;
        frameDurationMs = com.qiniu.droid.rtc.support.AudioFrameUtils.getDurationMs(mode);
        frameBytes = com.qiniu.droid.rtc.support.AudioFrameUtils.getFrameSize(this.format, mode);

        silenceBuffer = ByteBuffer.allocateDirect(frameBytes);
        firstBuffer = ByteBuffer.allocateDirect(frameBytes);
        secondBuffer = ByteBuffer.allocateDirect(frameBytes);
        mixedBuffer = ByteBuffer.allocateDirect(frameBytes);

        // A new byte array is all zeros, so silenceBuffer holds one frame of silence.
        byte[] datas = new byte[frameBytes];
        silenceBuffer.put(datas);

        sourceReader = new AudioSourceReader(audioSource);

        timer = new Timer();
    }

    public void addListener(QNAudioFrameListener listener) {
        synchronized (this) {
            listeners.add(listener);

            // Only the first listener, or the first one after the list has emptied, starts a new
            // task and resets the clock.
            if (timerTask == null) {
                sourceReader.start();

                timestampMs = 0;
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        QNAudioFrame audioFrame;
                        synchronized (AudioFrameDispatcher.this) {
                            // A task that removeListener cancelled may already be running;
                            // comparing it with the current timerTask makes such a stale run
                            // return without producing a frame.
                            if (timerTask != this) {
                                return;
                            }
                            audioFrame = pullFrame(timestampMs);
                        }
                        // pullFrame receives the time before this step, while timestampNs gets the
                        // time after it: the first tick passes 0 and stamps 20,000,000 ns, and the
                        // second passes 20 and stamps 40,000,000 ns.
                        timestampMs = timestampMs + frameDurationMs;
                        audioFrame.timestampNs = timestampMs * 1000000;

                        for (QNAudioFrameListener listener : listeners) {
                            listener.onAudioFrameAvailable(audioFrame);
                        }
                    }
                };

                // The period equals frameDurationMs, so ticks and timestamps advance in step.
                timer.scheduleAtFixedRate(timerTask, 0,
                        com.qiniu.droid.rtc.support.AudioFrameUtils.getDurationMs(mode));
            }
        }
    }

    public void removeListener(QNAudioFrameListener listener) {
        synchronized (this) {
            listeners.remove(listener);
            // List.remove drops only one occurrence, so a listener that was added twice must also
            // be removed twice before the timer stops.
            if (listeners.isEmpty()) {
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }

                sourceReader.stop();

                // The mixer is created again lazily on the next tick that receives data from both
                // inputs.
                releaseMixer();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        releaseMixer();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.finalize();
    }

    private QNAudioFrame pullFrame(long timestampMs) {
        boolean first = sourceReader.readPrimary(format, mode, firstBuffer);
        boolean second = sourceReader.readSecondary(format, mode, secondBuffer);
        // Neither input had data, so a zero-filled frame keeps the 20 ms cadence going.
        if (!first && !second) {
            return new QNAudioFrame(silenceBuffer, 0, frameBytes, timestampMs, format);
        }

        if (first && second) {
            return mixFrames(timestampMs);
        }

        if (first && !second) {
            return new QNAudioFrame(firstBuffer, 0, frameBytes, timestampMs, format);
        }

        return new QNAudioFrame(secondBuffer, 0, frameBytes, timestampMs, format);
    }

    private QNAudioFrame mixFrames(long timestampMs) {
        if (mixer == null) {
            mixer = new RTCAudioMixer();
            // The handle returned by init is kept for later mix and destroy calls.
            mixerHandle = mixer.init(2048);
        }

        // Both inputs are mixed at gain 1 into a 16-bit output of frameBytes; if the mix fails,
        // the listeners receive silence rather than a partial frame.
        boolean mixed = mixer.mix(mixerHandle,
                firstBuffer, 0, 1,
                secondBuffer, 0, 1,
                mixedBuffer, 0, 16, frameBytes);
        if (!mixed) {
            return new QNAudioFrame(silenceBuffer, 0, frameBytes, timestampMs, format);
        }
        return new QNAudioFrame(mixedBuffer, 0, frameBytes, timestampMs, format);
    }

    private void releaseMixer() {
        if (mixer != null) {
            mixer.destroy(mixerHandle);
            mixer = null;
        }
    }

}
