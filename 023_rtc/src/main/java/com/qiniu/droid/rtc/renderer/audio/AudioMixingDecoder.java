/*
 * Decodes the first audio track of a file path or http(s) URL into PCM buffers, with
 * MediaExtractor feeding compressed samples into a MediaCodec decoder. open selects the track,
 * starts the codec and works out the duration, reporting failures through the listener and the
 * native error reporter. seek and readDecodedBuffer depend on what open leaves behind.
 * readDecodedBuffer alternates queuing one input sample and polling one output buffer until it has
 * decoded data or hits end of stream, reporting progress along the way. seek rewinds and clears
 * the end-of-stream flags so reading resumes, and release frees the extractor and codec.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.qiniu.droid.rtc.callback.AudioMixerCallback;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent.EventSDKError;
import com.qiniu.droid.rtc.util.RtcLog;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class AudioMixingDecoder {
  MediaCodec codec;
  MediaFormat format;
  public MediaExtractor extractor;

  /**
   * The last buffer returned by readDecodedBuffer and its codec index; nothing here releases it
   * back to the codec, so it stays dequeued until released by that index.
   */
  ByteBuffer outputBuffer;
  int outputBufferIndex;

  public AudioMixerCallback listener;

  /**
   * Microseconds; taken from the track format, else from file metadata for non-http paths, else
   * left at 0.
   */
  long durationUs = 0L;
  /**
   * Presentation time of the last sample passed to onPlaying, used to throttle progress callbacks
   * to about one per second of media.
   */
  private long lastSampleTimeUs = 0L;

  /**
   * Volatile so a flag set on another thread is seen on the next pass of readDecodedBuffer's loop,
   * which then returns null.
   */
  volatile boolean stopRequested;
  /**
   * Set once the end-of-stream input buffer is queued; from then on only output is drained.
   */
  private boolean inputEos;
  /**
   * Set when the codec emits an end-of-stream output buffer; readDecodedBuffer returns null until
   * seek clears it.
   */
  private boolean outputEos;

  /**
   * IOException from setDataSource propagates; on the false returns (no audio track, 22002, or
   * decoder failure, 22004) the extractor stays allocated, so release still has to run.
   */
  public final boolean open(String mediaPath) throws IOException {
    // Create a new extractor.
    extractor = new MediaExtractor();
    // Get media data descriptor.
    extractor.setDataSource(mediaPath);

    // Check track type.
    int trackCount = extractor.getTrackCount();
    RtcLog.info("track count : " + trackCount);
    // Only the first track whose MIME starts with "audio" is selected, so readSampleData yields
    // only that track's samples.
    for (int i = 0; i < trackCount; i++) {
      MediaFormat temp = extractor.getTrackFormat(i);
      String mime = temp.getString(MediaFormat.KEY_MIME);
      RtcLog.info("track : " + i + " type : " + mime);
      if (mime.startsWith("audio")) {
        RtcLog.info("selected track : " + i);
        extractor.selectTrack(i);
        format = temp;
        break;
      }
    }

    if (format == null) {
      if (listener != null) {
        listener.onError(22002);
      }
      EventSDKError error = new EventSDKError(22002, "MediaExtractor can not find valid audio track");
      QNRTCNative.reportPlatformError(error);
      RtcLog.error("cannot find audio track in " + mediaPath);
      return false;
    }

    String mime = null;
    // -1 marks a key absent from the format.
    int sampleRate = -1;
    int channels = -1;

    if (format.containsKey(MediaFormat.KEY_MIME)) {
      mime = format.getString(MediaFormat.KEY_MIME);
    }
    if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
      sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
      channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    if (format.containsKey(MediaFormat.KEY_DURATION)) {
      durationUs = format.getLong(MediaFormat.KEY_DURATION);
    }

    RtcLog.info(
            "mime:" + mime + " sampleRate:" + sampleRate + " channels:" + channels + " durationUs: " + durationUs);

    // Create decoder.
    try {
      codec = MediaCodec.createDecoderByType(mime);
      codec.configure(format, null, null, 0);
      codec.start();
    } catch (Exception e) {
      if (listener != null) {
        listener.onError(22004);
      }
      EventSDKError error = new EventSDKError(22004, "Create audio mixing decoder failed");
      QNRTCNative.reportPlatformError(error);
      e.printStackTrace();
      return false;
    }

    // get media file duration.
    try {
      // METADATA_KEY_DURATION is in milliseconds, so "215000" becomes 215000000 us; a null or
      // unparsable value throws and is caught below, leaving durationUs at 0.
      if (durationUs == 0 && (!mediaPath.startsWith("http")) && (!mediaPath.startsWith("https"))) {
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        retr.setDataSource(mediaPath);
        // convert duration to microseconds
        long duration = Long.parseLong(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
        durationUs = duration;
        RtcLog.info("get file durationUs: " + durationUs);
      }
    } catch (Exception e) {
      // A duration lookup failure is only printed; open still succeeds.
      e.printStackTrace();
    }


    // Runs after configure, so only the stored format changes, not the codec; e.g. profile 29 with
    // 22050 Hz mono becomes 44100 Hz, 2 channels.
    if (format.containsKey("aac-profile")) {
      int aacProfile = format.getInteger("aac-profile");
      RtcLog.info("AAC profile " + aacProfile);
      if (aacProfile == 5) {
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 2 * sampleRate);
      }
      if (aacProfile == 29) {
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 2 * sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2 * channels);
      }
    }
    return true;
  }

  /**
   * pos is in microseconds; SEEK_TO_PREVIOUS_SYNC lands on the sync sample at or before it.
   */
  public final void seek(long pos) {
    if (extractor == null) {
      if (listener != null) {
        listener.onError(22005);
      }
      EventSDKError error = new EventSDKError(22005, "Audio mixing seek failed");
      QNRTCNative.reportPlatformError(error);
      return;
    }
    extractor.seekTo(pos, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    // Once end of stream has been queued, MediaCodec accepts no more input until flushed.
    if (inputEos && codec != null) {
      codec.flush();
    }
    // Clearing both flags lets readDecodedBuffer queue input and return output again.
    inputEos = false;
    outputEos = false;
  }

  /**
   * Returns the largest capacity among the codec's output buffers, or 0 when there is no codec
   * (before open or after release).
   */
  public final int getMaxOutputBufferSize() {
    int maxSize = 0;
    if (codec != null) {
      ByteBuffer[] outputBuffers = codec.getOutputBuffers();
      for (int i = 0; i < outputBuffers.length; i++) {
        int size = outputBuffers[i].capacity();

        RtcLog.debug("output buffer " + i + " position:" +
                outputBuffers[i].position() + " limit:" +
                outputBuffers[i].limit() + " capacity:" +
                size);

        maxSize = size > maxSize ? size : maxSize;
      }
    }

    RtcLog.info("max output buffer size " + maxSize);
    return maxSize;
  }

  /**
   * Synchronized with release so the codec cannot be freed mid-read; loops until it has decoded
   * data, or returns null on stop, end of stream or no codec.
   */
  public final synchronized ByteBuffer readDecodedBuffer() {
    if (codec == null) {
      return null;
    }
    while (true) {
      if (stopRequested) {
        RtcLog.info("Stop requested");
        return null;
      }
      if (outputEos) {
        return null;
      }

      // Both dequeue calls wait at most 10 ms, so an idle pass takes about 20 ms and stopRequested
      // is rechecked that often.
      final long kTimeoutUs = 10000;

      // Pass compressed data to decoder.
      final int bufferIndex = inputEos ? -1 : codec.dequeueInputBuffer(kTimeoutUs);

      if (bufferIndex >= 0) {
        int sampleSize =
                extractor.readSampleData(codec.getInputBuffers()[bufferIndex], 0);
        // A negative size means the extractor is exhausted: final progress is reported as
        // duration/duration and an empty end-of-stream buffer is queued.
        if (sampleSize < 0) {
          RtcLog.info("no more samples are available, last " + lastSampleTimeUs + " dura " + durationUs);
          if (listener != null) {
            listener.onPlaying(durationUs, durationUs);
          }
          codec.queueInputBuffer(
                  bufferIndex, 0, 0, 0,
                  MediaCodec.BUFFER_FLAG_END_OF_STREAM);
          //end of file: the codec drains, and null follows its last frame.
          inputEos = true;
        } else {
          long sampleTime = extractor.getSampleTime();
          // Reports when the sample is more than 1 s from the last report, in either direction, or
          // nothing has been reported; after 2000000 us, 3000000 is skipped and 3000001 reported.
          if (listener != null && (Math.abs(sampleTime - lastSampleTimeUs) > 1000000L || lastSampleTimeUs == 0)) {
            listener.onPlaying(sampleTime, durationUs);
            lastSampleTimeUs = sampleTime;
          }
          codec.queueInputBuffer(
                  bufferIndex,
                  0,
                  sampleSize,
                  sampleTime, 0);
          // Advance only after queuing, so the next readSampleData reads the following sample.
          extractor.advance();
        }
      } else {
        RtcLog.info("wait for available input buffer timeout!!!");
      }

      final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      int index = codec.dequeueOutputBuffer(info, kTimeoutUs);
      // The three INFO codes carry no data, so the loop runs again; output buffers are refetched
      // on each use, so a changed array is picked up.
      switch (index) {
        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
          RtcLog.info("output buffers changed");
          break;
        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
          RtcLog.info("output format changed");
          break;
        case MediaCodec.INFO_TRY_AGAIN_LATER:
          RtcLog.info("info try again later");
          break;
        default:
          // A buffer carrying data plus the end-of-stream flag is still returned, and the next
          // call returns null.
          outputEos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
          if (outputEos && info.size == 0) {
            codec.releaseOutputBuffer(index, false);
            return null;
          }
          final ByteBuffer buffer = codec.getOutputBuffers()[index];
          // Narrows the buffer to the valid bytes; offset 0, size 4096 gives position 0, limit
          // 4096.
          buffer.position(info.offset);
          buffer.limit(info.offset + info.size);
          outputBuffer = buffer;
          outputBufferIndex = index;
          return buffer;
      }
    }
  }

  /**
   * Synchronized, so it waits for a running readDecodedBuffer; fields are nulled, so a second call
   * only clears format.
   */
  public final synchronized void release() {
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
