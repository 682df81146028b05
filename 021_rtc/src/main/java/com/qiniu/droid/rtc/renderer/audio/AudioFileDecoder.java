/*
 * Decodes the first audio track of a media file into PCM buffers that the caller pulls one at a
 * time. setDataSource must run first: it picks the track, starts a MediaCodec decoder for its MIME
 * type and works out the duration in microseconds. readNextBuffer feeds extractor samples into the
 * codec and hands back one decoded buffer, which the caller gives back through releaseOutputBuffer
 * before asking for the next. seekTo clears the end-of-stream flags so reading can start again,
 * and release frees the extractor and codec. Failures are reported to the optional listener as
 * numeric codes as well as through return values.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.qiniu.droid.rtc.QNAudioMixingListener;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.webrtc.Logging;

public class AudioFileDecoder {

    /**
     * Created anew by each setDataSource; null before that and after release, which is what seekTo
     * and getCurrentTime check.
     */
    private MediaExtractor extractor;
    private MediaCodec codec;
    /**
     * Format of the selected audio track; null until an audio track is found, and set back to null
     * by release.
     */
    private MediaFormat format;
    /**
     * Total length in microseconds, 0 when neither the metadata nor the track format gives one.
     */
    private long duration = 0;
    /**
     * Sample time of the last onPlaying report, used to limit reports to about one per second of
     * media.
     */
    private long lastReportedTime = 0;
    private QNAudioMixingListener listener;

    /**
     * The decoded buffer last handed out and its codec index, kept so releaseOutputBuffer can
     * return it to the codec.
     */
    private ByteBuffer outputBuffer;
    private int outputIndex;
    /**
     * inputEos is set once the end-of-stream marker has been queued to the codec, outputEos once
     * the codec emits a buffer flagged end of stream; seekTo clears both.
     */
    private boolean inputEos;
    private boolean outputEos;

    public void setListener(QNAudioMixingListener listener) {
        this.listener = listener;
    }

    public boolean setDataSource(String path) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(path);
        int numTracks = extractor.getTrackCount();

        Logging.i("RTCAudioDecoder", "track count : " + numTracks);
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat trackFormat = extractor.getTrackFormat(i);
            String mime = trackFormat.getString(MediaFormat.KEY_MIME);
            Logging.i("RTCAudioDecoder", "track : " + i + " type : " + mime);

            // Only the first track whose MIME type starts with "audio" is used; any later audio
            // tracks are ignored.
            if (mime.startsWith("audio")) {
                Logging.i("RTCAudioDecoder", "selected track : " +  i);
                extractor.selectTrack(i);
                format = trackFormat;
                break;
            }
        }

        if (format == null) {
            if (listener != null) {
                listener.onError(30002);
            }
            Logging.e("RTCAudioDecoder", "cannot find audio track in " + path);
            return false;
        }

        String mime = format.getString(MediaFormat.KEY_MIME);
        // Sample rate and channel count are read here only for the log line.
        int samplingRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        Logging.i("RTCAudioDecoder", "mime:" + mime + " sampleRate:" + samplingRate + " channels:" + channelCount);
        try {
            codec = MediaCodec.createDecoderByType(mime);
            // Configured with no surface, crypto or flags; a failure in create, configure or start
            // ends setup with false.
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(30004);
            }
            e.printStackTrace();
            return false;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        String durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The metadata duration is in milliseconds. Multiplying by 1000 gives microseconds, the
        // unit of extractor sample times; for example 3500 ms becomes 3,500,000 us.
        // Without that metadata, the track format's duration (already in microseconds) is used
        // when present, otherwise 0.
        duration = durationMs != null ? Long.parseLong(durationMs) * 1000
                : (format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0);
        return true;
    }

    public void seekTo(long time) {
        if (extractor == null) {
            if (listener != null) {
                listener.onError(30005);
            }
            return;
        }
        // SEEK_TO_PREVIOUS_SYNC lands on the sync sample at or before the requested time, so
        // decoding may resume slightly earlier than asked.
        extractor.seekTo(time, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // The codec is flushed only after end of stream was queued, since it accepts no further
        // input until flushed; a mid-stream seek leaves already queued samples in the codec.
        if (inputEos && codec != null) {
            codec.flush();
        }
        inputEos = false;
        outputEos = false;
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentTime() {
        // Gives the time of the next sample to be read, in microseconds, which runs ahead of the
        // audio already decoded.
        return extractor != null ? extractor.getSampleTime() : 0;
    }

    public MediaFormat getFormat() {
        return format;
    }

    /**
     * Takes the largest capacity among the codec's output buffers, or 0 with no codec; the mixer
     * sizes its resampling buffer from this value.
     */
    public int getMaxOutputBufferSize() {
        int maxSize = 0;
        if (codec != null) {
            ByteBuffer[] buffers = codec.getOutputBuffers();
            for (int i = 0; i < buffers.length; ++i) {
                int bufferSize = buffers[i].capacity();
                Logging.d("RTCAudioDecoder", "output buffer " + i
                        + " position:" + buffers[i].position() + " limit:" + buffers[i].limit() + " capacity:" + bufferSize);
                maxSize = bufferSize > maxSize ? bufferSize : maxSize;
            }
        }
        Logging.i("RTCAudioDecoder", "max output buffer size " + maxSize);
        return maxSize;
    }

    /**
     * Each pass queues one compressed sample and tries to dequeue one decoded buffer, waiting at
     * most 1000 us for each. It loops until a decoded buffer is ready, and returns null only when
     * the codec has given out its last frame. Synchronized with release so the codec is not torn
     * down mid-read.
     */
    public synchronized ByteBuffer readNextBuffer() {
        if (codec == null) return null;
        while (true) {
            if (outputEos) {
                return null;
            }
            // Once the end-of-stream marker is queued, no more input is requested and -1 skips
            // straight to draining output.
            int inputIndex = inputEos ? -1 : codec.dequeueInputBuffer(1000);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffers()[inputIndex];
                int sampleSize = extractor.readSampleData(inputBuffer, 0);
                if (sampleSize < 0) {
                    Logging.i("RTCAudioDecoder", "no more samples are available.");
                    // Flagged as end of stream; the next passes only drain the codec's last
                    // frames, and null follows them.
                    codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputEos = true;
                    continue;
                }

                long time = extractor.getSampleTime();
                // Reports only when the sample time moved more than 1,000,000 us from the last
                // report in either direction, so a seek back also reports; from 2,000,000, a time
                // of 3,100,000 reports and 2,900,000 does not.
                if ((listener != null) && (Math.abs(time - lastReportedTime) > 1000000)) {
                    listener.onPlaying(time, duration);
                    lastReportedTime = time;
                }

                codec.queueInputBuffer(inputIndex, 0, sampleSize, time, 0);
                // advance comes after queueing so the sample time used above belongs to the data
                // just read.
                extractor.advance();
            } else {
                Logging.i("RTCAudioDecoder", "wait for available input buffer timeout!!!");
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outputIndex = codec.dequeueOutputBuffer(info, 1000);

            // Buffer and format change notices and a timeout are only logged, and the loop goes
            // round again.
            if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Logging.i("RTCAudioDecoder", "output buffers changed");
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Logging.i("RTCAudioDecoder", "output format changed");
            } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Logging.i("RTCAudioDecoder", "info try again later");
            } else {
                outputEos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // An empty end-of-stream buffer carries no audio and is released at once; one with
                // data is still returned, and the next call then sees outputEos and returns null.
                if (outputEos && info.size == 0) {
                    codec.releaseOutputBuffer(outputIndex, false);
                    return null;
                }
                outputBuffer = codec.getOutputBuffers()[outputIndex];
                // Position and limit bound the decoded bytes, so remaining() tells the caller how
                // many bytes to copy.
                outputBuffer.position(info.offset);
                outputBuffer.limit(info.offset + info.size);
                this.outputIndex = outputIndex;
                return outputBuffer;
            }
        }
    }

    /**
     * Returns the buffer last given out by readNextBuffer; clear only resets its position and
     * limit, while the codec index is what hands it back.
     */
    public void releaseOutputBuffer() {
        if (outputBuffer != null) {
            outputBuffer.clear();
        }

        if (codec != null) {
            codec.releaseOutputBuffer(outputIndex, false);
        }
    }

    /**
     * Synchronized with readNextBuffer so the extractor and codec are not freed while a read is
     * running; the codec is stopped before it is released.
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

        format = null;
    }

}
