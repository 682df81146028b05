/*
 * Wraps a local media track, its source and any consumers attached to it, and tracks its paused
 * and closed state. pause and resume toggle the underlying track and the inherited muted flag
 * together. close marks it closed and releases the track and its source. Several JSON views
 * describe it for signalling, stats and reports. As a frame encryptor it lets an audio packet
 * callback encrypt frames or append extra data with a 6-byte trailer. The callback is shared
 * between setAudioPacketCallback, close and Encrypt under a single lock.
 */
package com.qiniu.droid.rtc.room;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNLocalAudioPacketCallback;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNVideoFormat;
import com.qiniu.droid.rtc.report.Reportable;
import com.qiniu.droid.rtc.source.TrackSource;
import com.qiniu.droid.rtc.source.VideoTrackSource;
import com.qiniu.droid.rtc.utils.BitrateUtils;
import com.qiniu.droid.rtc.utils.JsonFieldWriter;
import com.qiniu.droid.rtc.utils.Logger;
import com.qiniu.droid.rtc.utils.ObjectUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.FrameEncryptorImpl;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoTrack;

public class TrackProducer extends RemoteTrack implements Reportable, FrameEncryptorImpl.EncryptorObserver {
    private static final String TAG = "Producer";
    /**
     * Guards audioPacketCallback, so that Encrypt never runs a callback that close or
     * setAudioPacketCallback has just cleared or replaced.
     */
    private final Object      lock = new Object();

    private String localId;

    private TrackSource source;

    private   MediaStreamTrack      track;
    private   boolean               closed;
    private   boolean               paused;
    private   int                   bitrate;
    private   boolean               multiStream;
    /**
     * Keyed by consumer id; adding a consumer with an existing id replaces the earlier entry.
     */
    private   Map<Long, TrackConsumer> consumers;
    private QNLocalAudioPacketCallback audioPacketCallback;
    /**
     * Bytes offered to the callback for extra data per frame. With the 6-byte trailer, it is also
     * the headroom GetMaxByteSize adds when the callback reports no size.
     */
    private int extraSize = 1000;


    public TrackProducer(
            String localId,
            @NonNull MediaStreamTrack track,
            @NonNull TrackSource source) {
        super();

        this.localId = localId;
        this.track = track;
        this.source = source;
        // The starting paused state mirrors whether the track is already disabled, and muted is
        // then set to match it.
        this.paused = !track.enabled();
        this.closed = false;
        this.consumers = new HashMap<>();
        // Any kind other than "audio" is treated as video, and its frames are also fed to the
        // inherited video sink.
        if (this.track.kind().equals("audio")) {
            setTrackKind(QNTrackKind.AUDIO);
        } else {
            setTrackKind(QNTrackKind.VIDEO);
            ((VideoTrack)this.track).addSink(getVideoSink());
        }
        setMuted(isPaused());
    }

    public String getLocalId() {
        return localId;
    }

    public int getBitrate() {
        return bitrate;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isPaused() {
        return paused;
    }

    public TrackSource getSource() {
        return source;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    public boolean isMultiStream() {
        return multiStream;
    }

    public void setMultiStream(boolean multiStream) {
        this.multiStream = multiStream;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public TrackConsumer getConsumer(Long consumerId) {
        return consumers.get(consumerId);
    }

    public void addConsumer(TrackConsumer consumer) {
        consumers.put(consumer.id, consumer);
    }

    public void close() {
        Logger.info(TAG, "close()");
        // A second close returns early, so the track is disposed and the source is released only
        // once.
        if (closed) {
            return;
        }
        if (QNTrackKind.AUDIO.equals(getTrackKind())) {
            // The callback is cleared under the lock, so an Encrypt call already in progress
            // finishes before it becomes null.
            synchronized (lock) {
                audioPacketCallback = null;
            }
        }
        this.closed = true;
        release();
    }

    public boolean pause() {
        Logger.info(TAG, "pause()");
        // A closed producer cannot change state, so pause returns false; if it is already paused,
        // it returns true without touching the track.
        if (this.closed) {
            Logger.error(TAG, "pause() | Producer closed");
            return false;
        }
        if (this.paused) {
            Logger.info(TAG, "pause() | skip, already paused");
            return true;
        }
        this.paused = true;
        setMuted(true);
        this.track.setEnabled(false);
        return this.isPaused();
    }

    public boolean resume() {
        Logger.info(TAG, "resume()");
        // Mirrors pause: returns false when closed, and true without changes when already running.
        if (this.closed) {
            Logger.info(TAG, "resume() | Producer closed");
            return false;
        }
        if (!this.paused) {
            Logger.info(TAG, "pause() | skip, already resumed");
            return true;
        }
        this.paused = false;
        setMuted(false);
        this.track.setEnabled(true);
        return !this.isPaused();
    }

    @Override
    protected void release() {
        super.release();

        // The source is released with the PRODUCER owner, so other owners of the same source can
        // keep using it.
        if (this.track != null) {
            this.track.dispose();
        }
        if (this.source != null) {
            this.source.release(TrackSource.Owner.PRODUCER);
        }
    }

    @Override
    public boolean equals(Object o) {
        // With a null localId the producer equals nothing, not even itself.
        if (null == this.localId) {
            return false;
        }
        if (o instanceof TrackProducer) {
            return this.localId.equals(((TrackProducer)o).localId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(23, this.localId);
    }

    public JSONObject toDetailJson() {
        JSONObject json = new JSONObject();
        JsonFieldWriter.put(json, "localid", getLocalId());
        JsonFieldWriter.put(json, "kind", getTrackKind().name().toLowerCase());
        JsonFieldWriter.put(json, "master", isMaster());
        if (!TextUtils.isEmpty(getTag())) {
            JsonFieldWriter.put(json, "tag", getTag());
        }
        // With multi-stream on, kbps comes from getTotalBitrate; otherwise a bitrate of 800000 is
        // written as 800. A bitrate of 0 or less omits the field.
        if (getBitrate() > 0) {
            if (multiStream) {
                JsonFieldWriter.put(json, "kbps", getTotalBitrate() / 1000);
            } else {
                JsonFieldWriter.put(json, "kbps", getBitrate() / 1000);
            }
        }
        JsonFieldWriter.put(json, "muted", isPaused());
        return json;
    }

    public void setAudioPacketCallback(QNLocalAudioPacketCallback callback) {
        synchronized (lock) {
            Logger.debug(TAG, "setAudioPacketCallback callback " + callback + " track " + track);
            audioPacketCallback = callback;
        }
    }

    /**
     * Adds the value BitrateUtils.calculateBitrate gives for the encode width and height to the
     * configured bitrate; audio tracks, or a missing encode format, return the bare bitrate.
     */
    private int getTotalBitrate() {
        int totalBitrate = getBitrate();
        if (isVideo() && source instanceof VideoTrackSource) {
            QNVideoFormat format = ((VideoTrackSource) source).getEncodeFormat();
            if (format != null) {
                totalBitrate += BitrateUtils.calculateBitrate(format.width, format.height);
            }
        }
        return totalBitrate;
    }

    public JSONObject toStatsJson() {
        JSONObject json = new JSONObject();
        JsonFieldWriter.put(json, "trackid", getTrackId());
        JsonFieldWriter.put(json, "muted", isPaused());
        return json;
    }

    public JSONObject toTrackIdJson() {
        JSONObject json = new JSONObject();
        JsonFieldWriter.put(json, "trackid", getTrackId());
        return json;
    }


    @Override
    public JSONObject toReportJson() {
        JSONObject json = new JSONObject();
        JsonFieldWriter.put(json, "local_id", getLocalId());
        JsonFieldWriter.put(json, "track_id", getTrackId());
        JsonFieldWriter.put(json, "muted", isPaused());
        JsonFieldWriter.put(json, "kind", getTrackKind().name().toLowerCase());
        if (source != null) {
            JsonFieldWriter.put(json, "source_type", source.getSourceType().name());
        }
        if (!TextUtils.isEmpty(getTag())) {
            JsonFieldWriter.put(json, "tag", getTag());
        }
        if (getBitrate() > 0) {
            JsonFieldWriter.put(json, "kbps", getBitrate() / 1000);
        }
        JsonFieldWriter.put(json, "master", isMaster());
        // Encode dimensions and the multi-stream flag are reported only for video tracks backed by
        // a VideoTrackSource.
        if (isVideo() && source instanceof VideoTrackSource) {
            QNVideoFormat format = ((VideoTrackSource) source).getEncodeFormat();
            if (format != null) {
                JsonFieldWriter.put(json, "encode_video_width", format.width);
                JsonFieldWriter.put(json, "encode_video_height", format.height);
            }
            JsonFieldWriter.put(json, "multi_stream_enable", multiStream);
        }
        return json;
    }

    @Override
    public int Encrypt(FrameEncryptorImpl.EncryptorInfo encryptorInfo) {
        // Limits the input to frameSize bytes and opens the whole output capacity, both from
        // position 0, so the callback and the copies below see exactly one frame.
        encryptorInfo.frame.limit(encryptorInfo.frameSize);
        encryptorInfo.encryptedFrame.limit(encryptorInfo.encryptedFrame.capacity());
        encryptorInfo.frame.rewind();
        encryptorInfo.encryptedFrame.rewind();
        boolean isBuild = false;
        synchronized (lock) {
            if (audioPacketCallback != null) {
                int extraLen = 0;
                int encryptLen = 0;
                // A fresh buffer of extraSize bytes is handed out for each frame; the callback
                // reports how many bytes it filled.
                ByteBuffer extraData = ByteBuffer.allocate(extraSize);
                extraData.rewind();
                extraLen = audioPacketCallback.onPutExtraData(extraData, extraSize);
                encryptLen = audioPacketCallback.onEncrypt(encryptorInfo.frame, encryptorInfo.frameSize, encryptorInfo.encryptedFrame);
                // Extra data takes precedence over the encrypted length. If both results are 0 or
                // less, the frame is passed through unchanged below.
                if (extraLen > 0) {
                    // Frame, then extra data, then a 'Q' 'N' marker and the big-endian extra data length
                    encryptorInfo.encryptedFrame.put(encryptorInfo.frame);
                    extraData.limit(extraLen);
                    extraData.rewind();
                    encryptorInfo.encryptedFrame.put(extraData);
                    encryptorInfo.encryptedFrame.put((byte) 'Q');
                    encryptorInfo.encryptedFrame.put((byte) 'N');
                    // The length is written big-endian, so an extraLen of 20 ends the packet with
                    // 'Q', 'N', 00 00 00 14. Setting the order stays on this buffer object.
                    encryptorInfo.encryptedFrame.order(ByteOrder.BIG_ENDIAN);
                    encryptorInfo.encryptedFrame.putInt(extraLen);
                    encryptorInfo.encryptedFrame.flip();
                    isBuild = true;
                } else if (encryptLen > 0) {
                    // The callback has already written encryptLen bytes into the output, so
                    // limiting and rewinding makes exactly those bytes the result; for example,
                    // 120 gives an encryptedSize of 120.
                    encryptorInfo.encryptedFrame.limit(encryptLen);
                    encryptorInfo.encryptedFrame.rewind();
                    isBuild = true;
                }
            }
        }
        // Nothing was written by the callback: pass the frame through unchanged
        if (!isBuild) {
            encryptorInfo.encryptedFrame.put(encryptorInfo.frame);
            encryptorInfo.encryptedFrame.flip();
        }
        // After flip or limit, remaining is the number of bytes produced; this method always
        // returns 0.
        encryptorInfo.encryptedSize = encryptorInfo.encryptedFrame.remaining();
        return 0;
    }

    @Override
    public int GetMaxByteSize(int frameSize) {
        int maxSize = 0;
        // With no callback, maxSize stays 0 and the default headroom below applies.
        if (audioPacketCallback != null) {
            maxSize = audioPacketCallback.onSetMaxEncryptSize(frameSize);
        }
        // A callback result of 0 falls back to frameSize plus extraSize plus the 6-byte trailer;
        // for example, a 960-byte frame allows 1966.
        return maxSize == 0 ? (frameSize + extraSize + 6) : maxSize;
    }

}
