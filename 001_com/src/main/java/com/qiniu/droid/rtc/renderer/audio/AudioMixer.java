/*
 * Runs one music mix at a time on its own thread and blends it into microphone PCM. start replaces
 * any running mix. The thread opens the file and starts a local AudioTrack, then loops: it decodes
 * a chunk, plays it, converts it to the current microphone format, appends it to a queue, and
 * sleeps when decoding runs ahead. mix is called with each microphone frame and drains that queue
 * under a shared lock. pause and resume gate both the thread and mix, while stop and release wake
 * the thread and join it.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.callback.AudioMixerCallback;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.util.AudioPlayer;
import com.qiniu.droid.rtc.util.RtcLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

/**
 * Mixes a music file into the microphone frames of an RTCAudioManager: a thread decodes the file
 * with AudioDecoder at real-time pace, plays it locally with AudioPlayer and queues it, converted
 * to the microphone format; each microphone frame takes its share of the queue through mix.
 * Volumes are 0..1; positions and durations are in microseconds.
 */
public class AudioMixer {
    /**
     * The pacing slack in microseconds, compared with aheadUs in runMixing.
     */
    private static final long MAX_AHEAD_US = 100_000;
    /**
     * Caps the music queue at this much audio in the target format; for 48 kHz mono 16-bit that is
     * 96000 bytes.
     */
    private static final int MAX_QUEUED_MS = 1000;

    /**
     * Each use copies it to a local before the null check, because release may clear it from
     * another thread.
     */
    public volatile AudioMixerCallback audioMixerCallback;
    /**
     * The decoder of the current or last mix. It is set before the thread starts so that
     * stopThread can reach it.
     */
    public volatile AudioDecoder musicSource;
    public final AudioPlayer audioPlayer = new AudioPlayer();
    /**
     * mix reads these for every frame, and they scale the microphone and music samples before the
     * sum is clamped.
     */
    public volatile float microphoneVolume = 1.0f;
    public volatile float musicVolume = 1.0f;
    /**
     * In this class, playingVolume and earMonitorVolume are read only in openPlayer, which picks
     * earMonitorVolume when earMonitorEnabled is set.
     */
    public volatile float playingVolume = 1.0f;
    public volatile float earMonitorVolume = 1.0f;
    public volatile boolean earMonitorEnabled;

    /**
     * Serves as the target format when there is no audio manager or it has no format yet.
     */
    private final QNAudioFormat defaultFormat;
    private final RTCAudioManager audioManager;
    /**
     * Guards musicQueue, queuedBytes and headOffset. It is also the monitor the mixing thread
     * waits on while paused or pacing, and stopThread and resume notify on it.
     */
    private final Object lock = new Object();
    /**
     * Chunks already converted to the microphone format, oldest first.
     */
    private final ArrayDeque<byte[]> musicQueue = new ArrayDeque<>();
    /**
     * The unconsumed bytes in the queue: the sum of the chunk lengths minus headOffset.
     */
    private int queuedBytes;
    /**
     * The bytes of the head chunk that mix has already taken.
     */
    private int headOffset;
    /**
     * Touched only inside the synchronized start, stop and release.
     */
    private Thread mixingThread;
    private volatile boolean stopRequested;
    private volatile boolean paused;
    /**
     * True only from a successful open until runMixing ends; pause, resume and mix do nothing
     * while it is false.
     */
    private volatile boolean mixing;

    /**
     * Registers itself with the audio manager; release undoes this.
     */
    public AudioMixer(QNAudioFormat audioFormat, RTCAudioManager audioManager) {
        this.defaultFormat = audioFormat;
        this.audioManager = audioManager;
        if (audioManager != null) {
            audioManager.setAudioMixer(this);
        }
    }

    /**
     * @param loopTimes how often the file plays; 0 or less plays it until stop
     */
    public synchronized void start(String path, int loopTimes) {
        // Ends any earlier mix without calling onStopped, so starting again emits no stop event.
        stopThread();
        AudioDecoder decoder = new AudioDecoder();
        // The decoder gets the callback that is current at start; a later change to
        // audioMixerCallback does not reach it.
        decoder.setListener(audioMixerCallback);
        musicSource = decoder;
        // Reset after stopThread, which set stopRequested to end the old thread.
        stopRequested = false;
        paused = false;
        mixingThread = new Thread(() -> runMixing(decoder, path, loopTimes), "AudioMixer");
        mixingThread.start();
    }

    public synchronized void stop() {
        // onStopped fires only if the thread was still alive; a mix that already completed or
        // failed reports nothing here.
        if (stopThread()) {
            AudioMixerCallback callback = audioMixerCallback;
            if (callback != null) {
                callback.onStopped();
            }
        }
    }

    public void pause() {
        // mixing is false until the file is open, so a pause right after start is ignored.
        if (!mixing || paused) {
            return;
        }
        paused = true;
        AudioTrack track = audioPlayer.audioTrack;
        if (track != null) {
            // Pausing the player stops local output, and while paused mix adds no music, so the
            // microphone passes through unchanged.
            track.pause();
        }
        AudioMixerCallback callback = audioMixerCallback;
        if (callback != null) {
            callback.onPaused();
        }
    }

    public void resume() {
        if (!mixing || !paused) {
            return;
        }
        AudioTrack track = audioPlayer.audioTrack;
        if (track != null) {
            track.play();
        }
        // Cleared under the lock with notifyAll so that the thread waiting in runMixing wakes up;
        // the volatile write alone would not end its wait.
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
        AudioMixerCallback callback = audioMixerCallback;
        if (callback != null) {
            callback.onResumed();
        }
    }

    /**
     * Unlike stop, it never calls onStopped, and it clears the callback afterwards.
     */
    public synchronized void release() {
        stopThread();
        if (audioManager != null) {
            audioManager.setAudioMixer(null);
        }
        audioMixerCallback = null;
    }

    public long getDuration() {
        AudioDecoder decoder = musicSource;
        // Returns 0 when no mix has been started.
        return decoder == null ? 0 : decoder.getDurationUs();
    }

    /**
     * Mixes the queued music into length bytes of 16-bit native-order microphone PCM in place:
     * mic * microphoneVolume + music * musicVolume, clamped. Does nothing unless mixing.
     */
    public void mix(ByteBuffer frame, int length, QNAudioFormat format) {
        // Only 16-bit PCM is mixed; other sample sizes pass through untouched.
        if (!mixing || paused || format == null || format.getBitsPerSample() != 16) {
            return;
        }
        // Zero-filled, so when the queue holds fewer than length bytes the tail adds silence and
        // the microphone gets only its volume scaling.
        byte[] music = new byte[length];
        synchronized (lock) {
            int filled = 0;
            while (filled < length && !musicQueue.isEmpty()) {
                byte[] head = musicQueue.peekFirst();
                // Takes whichever is smaller: what is left of the head chunk, or what the frame
                // still needs.
                int n = Math.min(length - filled, head.length - headOffset);
                System.arraycopy(head, headOffset, music, filled, n);
                filled += n;
                headOffset += n;
                queuedBytes -= n;
                // A fully read head chunk is removed and the offset starts over for the next one.
                // Example: a 3000-byte head at offset 1000 and a 1920-byte frame leave the offset
                // at 2920, so the next frame takes 80 bytes from it and then moves on to the
                // following chunk.
                if (headOffset == head.length) {
                    musicQueue.pollFirst();
                    headOffset = 0;
                }
            }
        }
        // duplicate shares content but not byte order, so writes land in frame while its position
        // and limit stay unchanged. The absolute indexes count from the start of the buffer.
        ByteBuffer mic = frame.duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer song = ByteBuffer.wrap(music).order(ByteOrder.nativeOrder());
        float micVolume = microphoneVolume;
        float songVolume = musicVolume;
        // Works on whole 16-bit samples, leaving an odd last byte as it is. The music bytes are
        // taken to be in the microphone format, which queueMusic converted them to.
        for (int i = 0; i + 1 < length; i += 2) {
            int v = Math.round(mic.getShort(i) * micVolume + song.getShort(i) * songVolume);
            // Example: microphone 20000 and music 20000, both at volume 1, sum to 40000 and are
            // written as 32767.
            mic.putShort(i, (short) Math.max(-0x8000, Math.min(0x7fff, v)));
        }
    }

    /**
     * @return true if a mix was running
     */
    private boolean stopThread() {
        Thread thread = mixingThread;
        if (thread == null) {
            return false;
        }
        boolean running = thread.isAlive();
        // Set before anyone is woken, so every waiter sees it when it rechecks.
        stopRequested = true;
        AudioDecoder decoder = musicSource;
        if (decoder != null) {
            // nextOutputBuffer may then return null, and the loop checks stopRequested before
            // counting that as a finished play.
            decoder.requestStop();
        }
        // Wakes the thread if it is waiting while paused or pacing.
        synchronized (lock) {
            lock.notifyAll();
        }
        // When stop comes from a callback on the mixing thread itself, joining would only wait out
        // the timeout, so the join is skipped.
        if (thread != Thread.currentThread()) {
            try {
                // Waits at most 2 s; the reference is dropped even if the thread has not ended by
                // then.
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mixingThread = null;
        return running;
    }

    private void runMixing(AudioDecoder decoder, String path, int loopTimes) {
        // Captured once, so everything this run reports goes to this callback even if the field
        // changes or release clears it.
        AudioMixerCallback callback = audioMixerCallback;
        if (callback != null) {
            callback.onPreparing();
        }
        boolean completed = false;
        try {
            if (!decoder.open(path)) {
                // runMixing reports nothing here itself; the finally block still releases the
                // player and the decoder.
                return;
            }
            MediaFormat format = decoder.getFormat();
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // The decoder's output is taken to be 16-bit PCM.
            QNAudioFormat musicFormat = new QNAudioFormat(channels, sampleRate, 16);
            openPlayer(sampleRate, channels);
            // Set only after the player is open, so mix starts taking music once chunks are
            // queued.
            mixing = true;
            RTCAudioTransformer transformer = new RTCAudioTransformer();
            // null forces the transformer to be set up for the first chunk.
            QNAudioFormat targetFormat = null;
            long handle = 0;
            // The bytes of decoded audio per second; 44100 Hz stereo, for example, gives 176400.
            long bytesPerSecond = (long) sampleRate * channels * 2;
            long producedBytes = 0;
            long startNs = System.nanoTime();
            int played = 0;
            while (!stopRequested) {
                if (paused) {
                    long pauseStart = System.nanoTime();
                    synchronized (lock) {
                        // Rechecked in a loop under the lock, so a spurious wakeup does not end
                        // the pause.
                        while (paused && !stopRequested) {
                            lock.wait();
                        }
                    }
                    // The paused time is added to startNs so that pacing does not count it as lag
                    // and decode a burst after resume.
                    startNs += System.nanoTime() - pauseStart;
                    continue;
                }
                ByteBuffer buffer = decoder.nextOutputBuffer();
                // null marks the end of one pass over the file, or a stop.
                if (buffer == null) {
                    if (stopRequested) {
                        break;
                    }
                    played++;
                    // With loopTimes 2, the first end counts 1 and rewinds, and the second counts
                    // 2 and completes; with 0 or less the mix never completes.
                    if (loopTimes > 0 && played >= loopTimes) {
                        completed = true;
                        break;
                    }
                    decoder.seekTo(0);
                    continue;
                }
                // Copied out because the buffer is released on the next line.
                byte[] pcm = new byte[buffer.remaining()];
                buffer.get(pcm);
                decoder.releaseOutputBuffer();
                // Empty chunks are skipped without touching the pacing totals.
                if (pcm.length == 0) {
                    continue;
                }
                // Local playback gets every chunk, even when conversion for the microphone failed.
                audioPlayer.write(pcm, 0, pcm.length);

                // Read again for every chunk, so a change of microphone format during a mix
                // rebuilds the transformer.
                QNAudioFormat micFormat = audioManager != null && audioManager.getAudioFormat() != null
                        ? audioManager.getAudioFormat() : defaultFormat;
                if (micFormat != null && !micFormat.equals(targetFormat)) {
                    // Frees the previous converter; on the first chunk the handle is still 0.
                    transformer.destroy(handle);
                    targetFormat = micFormat;
                    handle = transformer.init(sampleRate, channels, 16, micFormat.getSampleRate(),
                            micFormat.getChannels(), micFormat.getBitsPerSample());
                    // A failed init leaves the handle at 0. 22001 is then reported once per format
                    // change, and chunks are not queued but still play locally.
                    if (handle == 0 && callback != null) {
                        callback.onError(22001);
                    }
                }
                if (handle != 0) {
                    queueMusic(transformer, handle, pcm, musicFormat, targetFormat);
                }

                // Decoding runs at most MAX_AHEAD_US ahead of real time.
                producedBytes += pcm.length;
                // Example at 176400 B/s: 35280 bytes produced is 200 ms of audio, so after 50 ms
                // have elapsed aheadUs is 150000 and the thread waits 51 ms.
                long aheadUs = producedBytes * 1_000_000L / bytesPerSecond - (System.nanoTime() - startNs) / 1000;
                if (aheadUs > MAX_AHEAD_US) {
                    synchronized (lock) {
                        // Checked under the lock, so a stop that sets stopRequested and then
                        // notifies cannot slip in between this check and the wait.
                        if (!stopRequested && !paused) {
                            // The +1 keeps the timeout above 0, since wait(0) would block until
                            // notified.
                            lock.wait((aheadUs - MAX_AHEAD_US) / 1000 + 1);
                        }
                    }
                }
            }
            transformer.destroy(handle);
        } catch (IOException e) {
            RtcLog.error("audio mixing open failed: " + e.getMessage());
            if (callback != null) {
                callback.onError(22003);
            }
            // The IO failure is also reported to native code as a platform event.
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(22003, "Audio mixing io exception"));
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the run ends without an error callback.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            RtcLog.error("audio mixing failed: " + e);
            if (callback != null) {
                callback.onError(22004);
            }
        } finally {
            // mixing goes false before the queue is cleared, so mix stops reading first.
            mixing = false;
            audioPlayer.release();
            decoder.release();
            // Emptied so the next mix starts with no leftover music.
            synchronized (lock) {
                musicQueue.clear();
                queuedBytes = 0;
                headOffset = 0;
            }
        }
        // onCompleted comes after cleanup, so a callback that starts a new mix finds this mix's
        // player and decoder already released.
        if (completed && callback != null) {
            callback.onCompleted();
        }
    }

    private void queueMusic(RTCAudioTransformer transformer, long handle, byte[] pcm, QNAudioFormat from, QNAudioFormat to) {
        // The transformer gets direct buffers for both its input and its output.
        ByteBuffer in = ByteBuffer.allocateDirect(pcm.length);
        in.put(pcm);
        int frames = pcm.length / (2 * from.getChannels());
        // Makes room for the output by scaling with the rate ratio, plus 2 frames for rounding.
        // Example: 1024 stereo frames at 44100 Hz converted to 48000 Hz mono give 1114 + 2 = 1116
        // frames, or 2232 bytes.
        int outFrames = (int) ((long) frames * to.getSampleRate() / from.getSampleRate()) + 2;
        ByteBuffer out = ByteBuffer.allocateDirect(outFrames * to.getChannels() * 2);
        // size is the converted byte count, and only that many bytes are queued.
        int size = transformer.resample(handle, in, 0, pcm.length, out, 0);
        byte[] converted = new byte[size];
        out.get(converted, 0, size);
        // One second of target audio; 48 kHz mono, for example, gives 96000 bytes.
        int maxBytes = to.getSampleRate() * to.getChannels() * 2 * MAX_QUEUED_MS / 1000;
        synchronized (lock) {
            musicQueue.addLast(converted);
            queuedBytes += size;
            // Without microphone frames to take it, the oldest music is dropped.
            while (queuedBytes > maxBytes && musicQueue.size() > 1) {
                // The size check keeps the newest chunk, even if it alone exceeds the cap.
                byte[] dropped = musicQueue.pollFirst();
                // mix has already subtracted the consumed part of the head chunk, so only its
                // unread rest comes off here, and the next head starts unread.
                queuedBytes -= dropped.length - headOffset;
                headOffset = 0;
            }
        }
    }

    private void openPlayer(int sampleRate, int channels) {
        try {
            // Any channel count other than 1 is played as stereo.
            int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer holds at least 100 ms of audio: 17640 bytes for 44100 Hz stereo, when
            // that is above the platform minimum.
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, sampleRate * channels * 2 / 10), AudioTrack.MODE_STREAM);
            track.play();
            audioPlayer.audioTrack = track;
            audioPlayer.playing = true;
            // The ear-monitor volume wins when it is enabled; both volumes are read only once,
            // when the player opens.
            audioPlayer.setVolume(earMonitorEnabled ? earMonitorVolume : playingVolume);
        } catch (RuntimeException e) {
            // The failure is only logged: runMixing goes on and still queues music for the
            // microphone.
            RtcLog.warn("music player unavailable: " + e);
        }
    }
}
