/*
 * Decodes the first audio track of a source into raw buffers, using a MediaExtractor that feeds a
 * MediaCodec decoder. open must succeed before any reads. Each readOutputBuffer call pumps
 * compressed samples into the codec until one decoded buffer is ready. That buffer must go back
 * through releaseOutputBuffer before the next read. Progress and error codes go to an optional
 * QNAudioMixingListener. seekTo repositions the extractor and clears the end-of-stream flags so
 * reading can resume. requestStop makes a pending read return null, and release frees both the
 * extractor and the codec.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.qiniu.droid.rtc.QNAudioMixingListener;
import com.qiniu.droid.rtc.utils.Logging;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Audio decoder based on MediaCodec
 * <p>
 * Typical Usage:
 * readOutputBuffer()
 * releaseOutputBuffer()
 * <p>
 * at the end,
 * release()
 * <p>
 * seekTo()
 */
public class AudioDecoder {
    private MediaExtractor extractor;
    private MediaCodec codec;
    private MediaFormat trackFormat;
    /**
     * Taken from the track format if present. Otherwise it comes from MediaMetadataRetriever for
     * paths not starting with "http". It stays 0 if neither gives a value.
     */
    private long durationUs = 0L;
    /**
     * Media time of the last onPlaying report, used to limit reports to about one per second.
     * While it is 0, every queued sample reports.
     */
    private long lastSampleTime = 0L;
    private ByteBuffer outputBuffer;
    /**
     * Index of the decoded buffer currently lent out by readOutputBuffer, which
     * releaseOutputBuffer hands back.
     */
    private int outputBufferIndex;
    private QNAudioMixingListener listener;
    /**
     * Volatile so that a requestStop from another thread is seen by a read loop already running.
     */
    private volatile boolean stopRequested;
    /**
     * Set once the end-of-stream marker is queued. After that the read loop stops asking for input
     * buffers.
     */
    private boolean inputEos;
    /**
     * Set when the codec emits a buffer flagged end-of-stream. Every read then returns null until
     * seekTo clears it.
     */
    private boolean outputEos;

    public void setListener(QNAudioMixingListener listener) {
        this.listener = listener;
    }

    /**
     * Open the given path by MediaExtractor, if everything goes well,
     * e.g. detect audio track etc., we will also create a MediaCodec and start it.
     *
     * @param path typically a file path
     * @return true if the codec was started successfully, otherwise false
     * @throws IOException if the data source cannot be set
     */
    public boolean open(String path) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(path);

        int numTracks = extractor.getTrackCount();
        Logging.debug("RTCAudioDecoder", "track count : " + numTracks);
        // Only the first track whose MIME type starts with "audio" is selected. Any later audio
        // tracks are ignored.
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            Logging.debug("RTCAudioDecoder", "track : " + i + " type : " + mime);
            if (mime.startsWith("audio")) {
                Logging.debug("RTCAudioDecoder", "selected track : " + i);
                extractor.selectTrack(i);
                trackFormat = format;
                break;
            }
        }
        // With no audio track, reports 30002 and returns false. No codec is created, so
        // readOutputBuffer returns null.
        if (trackFormat == null) {
            if (listener != null) {
                listener.onError(30002);
            }
            Logging.error("RTCAudioDecoder", "cannot find audio track in " + path);
            return false;
        }

        // Missing keys keep these null or -1 defaults, which are only logged. The codec is
        // configured from the full trackFormat.
        String mime = null;
        int sampleRate = -1;
        int channelCount = -1;

        if (trackFormat.containsKey(MediaFormat.KEY_MIME)) {
            mime = trackFormat.getString(MediaFormat.KEY_MIME);
        }
        if (trackFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
        if (trackFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channelCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        if (trackFormat.containsKey(MediaFormat.KEY_DURATION)) {
            durationUs = trackFormat.getLong(MediaFormat.KEY_DURATION);
        }
        Logging.debug("RTCAudioDecoder", "mime:" + mime + " sampleRate:" + sampleRate + " channels:" + channelCount +
                " durationUs: " + durationUs);
        // Any failure to create, configure or start the decoder reports 30004 and returns false.
        try {
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(trackFormat, null, null, 0);
            codec.start();
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(30004);
            }
            e.printStackTrace();
            return false;
        }

        try {
            // MediaMetadataRetriever gives the duration in milliseconds, so multiplying by 1000
            // gives microseconds, for example "215000" becomes 215000000. Any failure here is
            // caught, and the duration stays 0.
            if (durationUs == 0L && !path.startsWith("http") && !path.startsWith("https")) {
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                media.setDataSource(path);
                durationUs = Long.parseLong(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
                Logging.debug("RTCAudioDecoder", "get file durationUs: " + durationUs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Seek to designated pts.
     *
     * @param us designated pts in microsecond
     */
    public void seekTo(long us) {
        // Calling this before open, or after release, reports 30005 and does nothing.
        if (extractor == null) {
            if (listener != null) {
                listener.onError(30005);
            }
            return;
        }
        // SEEK_TO_PREVIOUS_SYNC lands on the sync sample at or before us, so decoding can resume
        // slightly earlier than requested.
        extractor.seekTo(us, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // A codec that has received end-of-stream input must be flushed before it accepts more
        // input. Clearing both flags lets the read loop feed samples again.
        if (inputEos && codec != null) {
            codec.flush();
        }
        inputEos = false;
        outputEos = false;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public long getPositionUs() {
        if (extractor != null) {
            // This is the time of the next sample to be fed, which runs ahead of the decoded
            // output. MediaExtractor returns -1 once no samples remain.
            return extractor.getSampleTime();
        }
        return 0L;
    }

    public MediaFormat getTrackFormat() {
        return trackFormat;
    }

    public int getMaxOutputBufferSize() {
        // Returns the largest capacity among the codec's output buffers, or 0 when no codec
        // exists.
        int ret = 0;
        if (codec != null) {
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            for (int i = 0; i < outputBuffers.length; i++) {
                int size = outputBuffers[i].capacity();
                Logging.info("RTCAudioDecoder", "output buffer " + i + " position:" + outputBuffers[i].position() + " limit:"
                        + outputBuffers[i].limit() + " capacity:" + size);
                ret = ret > size ? ret : size;
            }
        }

        Logging.debug("RTCAudioDecoder", "max output buffer size " + ret);
        return ret;
    }

    /**
     * Each pass feeds at most one input sample, then polls once for output, each wait up to 10 ms.
     * Returns null on stop, after the codec's last frame, or with no codec. Call
     * releaseOutputBuffer() before the next read, because the stored index is overwritten.
     */
    public synchronized ByteBuffer readOutputBuffer() {
        if (codec == null) {
            return null;
        }

        // Format-changed, buffers-changed and try-again results only log and go round again. The
        // loop exits only with a decoded buffer or an end condition.
        while (true) {
            if (stopRequested) {
                Logging.debug("RTCAudioDecoder", "Stop requested");
                return null;
            }
            if (outputEos) {
                return null;
            }
            // Read compress data from file to input buffer
            int inputBufferId = inputEos ? -1 : codec.dequeueInputBuffer(10000);
            // After input end-of-stream, the id is -1, so no input is fed and the loop only drains
            // output.
            if (inputBufferId >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffers()[inputBufferId];

                // Fill in the buffer
                int sampleSize =
                        extractor.readSampleData(inputBuffer, 0);
                // A negative size means the extractor is exhausted. A final onPlaying with
                // position equal to duration is sent before the end marker is queued.
                if (sampleSize < 0) {
                    Logging.debug("RTCAudioDecoder", "no more samples are available, last " + lastSampleTime +
                            " dura " + durationUs);
                    if (listener != null) {
                        listener.onPlaying(durationUs, durationUs);
                    }
                    // End of stream: queue an empty input buffer flagged as end of stream, then drain.
                    codec.queueInputBuffer(inputBufferId, 0, 0, 0L,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputEos = true;
                } else {
                    long presentationTimeUs = extractor.getSampleTime();
                    // Reports when the gap from the last report exceeds one second in either
                    // direction. For example, with the last report at 2,000,000 us, a sample at
                    // 2,500,000 is skipped and one at 3,000,001 reports. A backward seek also
                    // triggers a report.
                    if (listener != null &&
                            (Math.abs(presentationTimeUs - lastSampleTime) > 1000000L || lastSampleTime == 0)) {
                        listener.onPlaying(presentationTimeUs, durationUs);
                        lastSampleTime = presentationTimeUs;
                    }
                    codec.queueInputBuffer(inputBufferId, 0,
                            sampleSize, presentationTimeUs, 0);
                    // Advanced only after queueing, so the next pass reads the following sample.
                    extractor.advance();
                }
            } else {
                Logging.debug("RTCAudioDecoder", "wait for available input buffer timeout!!!");
            }

            // Read decoded raw audio data
            MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();
            int outputBufferId =
                    codec.dequeueOutputBuffer(outputBufferInfo, 10000);
            switch (outputBufferId) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Logging.debug("RTCAudioDecoder", "output buffers changed");
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Logging.debug("RTCAudioDecoder", "output format changed");
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    Logging.debug("RTCAudioDecoder", "info try again later");
                    break;
                default:
                    // Set before the size check. An end-of-stream buffer that still holds data is
                    // returned, and the call after it returns null.
                    outputEos = (outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // An empty end-of-stream buffer is released here, because the caller gets null
                    // and will not release it.
                    if (outputEos && outputBufferInfo.size == 0) {
                        codec.releaseOutputBuffer(outputBufferId, false);
                        return null;
                    }
                    // update outputBuffer
                    outputBuffer = codec.getOutputBuffers()[outputBufferId];
                    // Bounds the buffer to the decoded bytes. For example, offset 0 and size 4096
                    // give position 0 and limit 4096.
                    outputBuffer.position(outputBufferInfo.offset);
                    outputBuffer.limit(outputBufferInfo.offset + outputBufferInfo.size);
                    outputBufferIndex = outputBufferId;
                    return outputBuffer;
            }
        }
    }

    public void releaseOutputBuffer() {
        // Clearing resets position and limit before the codec reuses the buffer. The codec cannot
        // reuse that slot until it is released.
        if (outputBuffer != null) {
            outputBuffer.clear();
        }

        if (codec != null) {
            codec.releaseOutputBuffer(outputBufferIndex, false);
        }
    }

    public void requestStop() {
        // Only sets the flag. The read loop checks it at the top of each pass, so a running read
        // returns within about one pass of up to two 10 ms waits.
        stopRequested = true;
    }

    /**
     * Synchronized with readOutputBuffer, so the codec is not stopped mid-read. After this, reads
     * return null and seekTo reports 30005.
     */
    public synchronized void release() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        trackFormat = null;
    }
}
