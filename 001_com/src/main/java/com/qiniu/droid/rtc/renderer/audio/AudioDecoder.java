/*
 * Decodes the first audio track of a local or network file into raw output buffers for audio
 * mixing, with MediaExtractor feeding samples into a MediaCodec decoder. A caller calls open, then
 * calls nextOutputBuffer repeatedly, handing each returned buffer back with releaseOutputBuffer,
 * and finally calls release. The caller may call seekTo or requestStop in between. Progress goes
 * to the listener through onPlaying. Errors go to the listener and are also reported through
 * QNRTCNative. The extractor, codec and end-of-stream flags are shared state; seekTo,
 * nextOutputBuffer and release lock the instance, while requestStop only sets a volatile flag that
 * the decode loop checks on each pass.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.qiniu.droid.rtc.callback.AudioMixerCallback;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.logging.Logger;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioDecoder {
    private MediaCodec codec;
    private MediaExtractor extractor;
    /**
     * Volatile because requestStop writes it without the lock while nextOutputBuffer may be
     * looping inside it; nothing here sets it back to false.
     */
    private volatile boolean stopRequested;
    /**
     * Set once the extractor runs dry and an end-of-stream input buffer has been queued; seekTo
     * clears it.
     */
    private boolean inputEos;
    /**
     * Set when the codec emits a buffer flagged end of stream; after that nextOutputBuffer returns
     * null until seekTo clears it.
     */
    private boolean outputEos;
    /**
     * Comes from the track format, or, for local paths, from file metadata; stays 0 if neither
     * source yields it.
     */
    private long durationUs = 0;
    /**
     * Limits onPlaying to sample times more than one second apart; 0 means nothing has been
     * reported yet.
     */
    private long lastSampleTime = 0;
    private MediaFormat format;
    private AudioMixerCallback listener;
    /**
     * The buffer and index last handed out by nextOutputBuffer, kept so releaseOutputBuffer can
     * return them to the codec.
     */
    private ByteBuffer outputBuffer;
    private int outputIndex;

    public AudioDecoder() {
    }

    public void setListener(AudioMixerCallback listener) {
        this.listener = listener;
    }

    /**
     * The listener must be set before this call for errors 22002 (no audio track) and 22004
     * (decoder setup failed) to reach it; both cases return false.
     */
    public boolean open(String filePath) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(filePath);
        int trackCount = extractor.getTrackCount();
        Logger.info("RTCAudioDecoder", "track count : " + trackCount);
        for (int i = 0; i < trackCount; i++) {
            MediaFormat mediaFormat = extractor.getTrackFormat(i);
            String mime = mediaFormat.getString("mime");
            Logger.info("RTCAudioDecoder", "track : " + i + " type : " + mime);
            // The first track whose mime type starts with "audio" wins, and later audio tracks are
            // ignored.
            if (mime.startsWith("audio")) {
                Logger.info("RTCAudioDecoder", "selected track : " + i);
                extractor.selectTrack(i);
                format = mediaFormat;
                break;
            }
        }
        if (format == null) {
            if (listener != null) {
                listener.onError(22002);
            }
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(22002, "MediaExtractor can not find valid audio track"));
            Logger.error("RTCAudioDecoder", "cannot find audio track in " + filePath);
            return false;
        }

        String mime = null;
        int sampleRate = -1;
        int channelCount = -1;

        if (format.containsKey("mime")) {
            mime = format.getString("mime");
        }
        if (format.containsKey("sample-rate")) {
            sampleRate = format.getInteger("sample-rate");
        }
        if (format.containsKey("channel-count")) {
            channelCount = format.getInteger("channel-count");
        }
        if (format.containsKey("durationUs")) {
            durationUs = format.getLong("durationUs");
        }

        Logger.info("RTCAudioDecoder", "mime:" + mime + " sampleRate:" + sampleRate + " channels:" + channelCount + " durationUs: " + durationUs);

        try {
            codec = MediaCodec.createDecoderByType(mime);
            // The codec is configured here with the unmodified format, so the HE-AAC changes below
            // only alter what getFormat returns.
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(22004);
            }
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(22004, "Create audio mixing decoder failed"));
            e.printStackTrace();
            return false;
        }

        try {
            // Metadata duration is in milliseconds, so "5000" becomes 5,000,000 µs. If the
            // metadata is missing, parseLong throws, the exception is caught, and durationUs stays
            // 0.
            if (durationUs == 0 && !filePath.startsWith("http") && !filePath.startsWith("https")) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(filePath);
                String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                durationUs = Long.parseLong(duration) * 1000;
                Logger.info("RTCAudioDecoder", "get file durationUs: " + durationUs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (format.containsKey("aac-profile")) {
            int profile = format.getInteger("aac-profile");
            Logger.info("RTCAudioDecoder", "AAC profile " + profile);
            // HE-AAC tracks report the core sample rate, so the format is doubled to the decoded
            // rate, e.g. 22050 becomes 44100.
            if (profile == MediaCodecInfo.CodecProfileLevel.AACObjectHE) {
                // he aac
                format.setInteger("sample-rate", sampleRate * 2);
            }
            if (profile == MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS) {
                // he aac v2
                format.setInteger("sample-rate", sampleRate * 2);
                // HE-AAC v2 also decodes parametric stereo, so the channel count doubles too, e.g.
                // mono 1 becomes 2.
                format.setInteger("channel-count", channelCount * 2);
            }
        }

        return true;
    }

    /**
     * Reports error 22005 before open or after release. SEEK_TO_PREVIOUS_SYNC lands on the sync
     * sample at or before timeUs, so decoding may restart slightly earlier than requested.
     */
    public synchronized void seekTo(long timeUs) {
        if (extractor == null) {
            if (listener != null) {
                listener.onError(22005);
            }
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(22005, "Audio mixing seek failed"));
            return;
        }
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // The codec is flushed only if input had already reached end of stream. Clearing both
        // flags lets nextOutputBuffer feed and drain again.
        if (inputEos && codec != null) {
            codec.flush();
        }
        inputEos = false;
        outputEos = false;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public long getSampleTime() {
        long st = 0;
        if (extractor != null) {
            // MediaExtractor gives -1 here once it has no more samples.
            st = extractor.getSampleTime();
        }
        return st;
    }

    public MediaFormat getFormat() {
        return format;
    }

    /**
     * Returns the largest capacity among the codec's output buffers, or 0 if there is no codec.
     */
    public int getMaxOutputBufferSize() {
        int maxSize = 0;
        if (codec != null) {
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            for (int i = 0; i < outputBuffers.length; i++) {
                int cap = outputBuffers[i].capacity();
                Logger.debug("RTCAudioDecoder", "output buffer " + i + " position:" + outputBuffers[i].position() + " limit:" + outputBuffers[i].limit() + " capacity:" + cap);
                if (cap > maxSize) {
                    maxSize = cap;
                }
            }
        }
        Logger.info("RTCAudioDecoder", "max output buffer size " + maxSize);
        return maxSize;
    }

    /**
     * Returns null when there is no codec, when a stop has been requested, or at end of stream.
     * Each pass queues at most one input sample, waiting up to 10 ms for a slot, then waits up to
     * 10 ms for output.
     */
    public synchronized ByteBuffer nextOutputBuffer() {

        if (codec == null) {
            return null;
        }

        while (true) {
            if (stopRequested) {
                Logger.info("RTCAudioDecoder", "Stop requested");
                return null;
            }
            if (outputEos) {
                return null;
            }

            //pass input buffer to codec
            int inputIndex = inputEos ? -1 : codec.dequeueInputBuffer(10000);
            // Once inputEos is set, input is skipped and the loop only drains output.
            if (inputIndex >= 0) {
                ByteBuffer byteBuffer = codec.getInputBuffers()[inputIndex];
                int sampleSize = extractor.readSampleData(byteBuffer, 0);
                // At end of stream, progress is reported as complete (duration, duration), and an
                // empty buffer flagged as end of stream lets the codec drain.
                if (sampleSize < 0) {
                    Logger.info("RTCAudioDecoder", "no more samples are available, last " + lastSampleTime + " dura " + durationUs);
                    if (listener != null) {
                        listener.onPlaying(durationUs, durationUs);
                    }
                    codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputEos = true;
                } else {
                    long sampleTime = extractor.getSampleTime();
                    // Math.abs also catches backward jumps after a seek. For example, with
                    // lastSampleTime 3,000,000, a sample at 4,000,001 reports, but one at
                    // 3,900,000 does not.
                    if (listener != null && (Math.abs(sampleTime - lastSampleTime) > 1000000 || lastSampleTime == 0)) {
                        listener.onPlaying(sampleTime, durationUs);
                        lastSampleTime = sampleTime;
                    }
                    codec.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, 0);
                    // Advancing only after queueing makes the next readSampleData return the
                    // following sample.
                    extractor.advance();
                }
            } else {
                Logger.info("RTCAudioDecoder", "wait for available input buffer timeout!!!");
            }

            //fetch output buffer from codec
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int result = 0;
            result = codec.dequeueOutputBuffer(info, 10000);
            // Status codes carry no data, so the loop retries and rechecks stop and end of stream
            // first. Output buffers are re-fetched below on every hit, so a buffers-changed status
            // needs no extra handling.
            switch (result) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    Logger.info("RTCAudioDecoder", "info try again later");
                    continue;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Logger.info("RTCAudioDecoder", "output format changed");
                    continue;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Logger.info("RTCAudioDecoder", "output buffers changed");
                    continue;
                default:
                    // A buffer flagged end of stream that still holds data is returned normally,
                    // and the next call returns null because outputEos is now set.
                    outputEos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    if (outputEos && info.size == 0) {
                        // An empty final buffer is released here because no caller will receive it
                        // to release.
                        codec.releaseOutputBuffer(result, false);
                        return null;
                    }
                    ByteBuffer[] outputBuffers = codec.getOutputBuffers();
                    outputBuffer = outputBuffers[result];
                    outputBuffer.position(info.offset);
                    outputBuffer.limit(info.offset + info.size);
                    outputIndex = result;
                    return outputBuffer;
            }
        }
    }

    public void releaseOutputBuffer() {
        if (outputBuffer != null) {
            // clear resets position and limit before the buffer goes back to the codec for reuse.
            outputBuffer.clear();
        }
        if (codec != null) {
            // Returns the index stored by the most recent nextOutputBuffer, so each returned
            // buffer must be released once, before the next one is fetched.
            codec.releaseOutputBuffer(outputIndex, false);
        }
    }

    public void requestStop() {
        stopRequested = true;
    }

    public synchronized void release() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        if (codec != null) {
            // The codec must be stopped before it is released. Nulling codec makes any later
            // nextOutputBuffer call return null at once, and after this getFormat returns null.
            codec.stop();
            codec.release();
            codec = null;
        }
        format = null;
    }
}
