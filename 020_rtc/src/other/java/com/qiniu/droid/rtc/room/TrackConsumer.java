/*
 * Represents one remote track and controls it once a WebRTC track is attached. attachTrack
 * connects the track to the inherited video renderer or audio sink. remotePause and remoteResume
 * mute the track through its enabled flag, and close or remoteClose release it. As a frame
 * decryptor observer it hands each received frame to an app-set QNRemoteAudioPacketCallback, or
 * copies it through unchanged, and it splits off extra data marked by a trailing tag. Static
 * helpers write consumer lists to JSON and choose or parse subscribe configurations.
 */
package com.qiniu.droid.rtc.room;

import android.support.annotation.NonNull;

import com.qiniu.droid.rtc.QNRemoteAudioPacketCallback;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.QNTrackSubConfiguration;
import com.qiniu.droid.rtc.renderer.video.IQNRenderer;
import com.qiniu.droid.rtc.stats.StatsRecorder;
import com.qiniu.droid.rtc.stats.StatsReportable;
import com.qiniu.droid.rtc.util.HashUtils;
import com.qiniu.droid.rtc.util.JsonFieldWriter;
import com.qiniu.droid.rtc.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.FrameDecryptorImpl;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoTrack;

public class TrackConsumer extends RemoteTrack implements StatsReportable,
        IQNRenderer.Observer, FrameDecryptorImpl.DecryptorObserver {

    /**
     * Guards audioPacketCallback: the setter, close and both decryptor methods read or write it
     * only while holding this lock.
     */
    private final Object lock = new Object();

    private MediaStreamTrack track = null;
    private JSONObject rtpParams;
    /**
     * Set by close or remoteClose and reset by attachTrack, so a closed consumer can be used again
     * with a new track.
     */
    private boolean closed;
    private boolean paused = false;
    private QNRemoteAudioPacketCallback audioPacketCallback;

    /**
     * RemotePeer.addConsumers compares this value to decide whether an incoming consumer replaces
     * the stored one; it is also part of equals and hashCode.
     */
    private String version;

    /**
     * The cast depends on the inherited track kind, so the kind must be set before attaching.
     * Video tracks feed the renderer, which reports the first decoded frame back through
     * onFirstFrameDecoded; audio tracks feed the audio sink.
     */
    public void attachTrack(@NonNull final MediaStreamTrack mediaStreamTrack) {
        this.track = mediaStreamTrack;
        this.closed = false;
        if (QNTrackKind.VIDEO.equals(getTrackKind())) {
            ((VideoTrack) track).addSink(getVideoRenderer());
            getVideoRenderer().setObserver(this);
        } else if (QNTrackKind.AUDIO.equals(getTrackKind())) {
            ((AudioTrack) track).addSink(getAudioSink());
        }
    }

    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }

    public void setRtpParams(JSONObject rtpParams) {
        this.rtpParams = rtpParams;
    }

    public JSONObject getRtpParams() {
        return rtpParams;
    }

    public void setAudioPacketCallback(QNRemoteAudioPacketCallback callback) {
        synchronized (lock) {
            Logger.debug("Consumer", "setAudioPacketCallback callback " + callback + " track " + track);
            audioPacketCallback = callback;
        }
    }

    /**
     * Unlike remoteClose, this also drops the audio packet callback for audio tracks, so Decrypt
     * then copies later frames through unchanged.
     */
    public void close() {
        Logger.info("Consumer", "close()");

        if (closed) {
            return;
        }

        if (QNTrackKind.AUDIO.equals(getTrackKind())) {
            synchronized (lock) {
                audioPacketCallback = null;
            }
        }
        closed = true;
        release();
    }

    public void remoteClose() {
        Logger.info("Consumer", "remoteClose()");

        if (closed)
            return;

        closed = true;
        release();
    }

    /**
     * Does nothing when closed or already paused; before attachTrack the track is null and only
     * the muted state changes.
     */
    public void remotePause() {
        Logger.info("Consumer", "remotePause()");

        if (closed || paused)
            return;

        paused = true;
        setMuted(true);
        if (track != null) {
            track.setEnabled(false);
        }
    }

    public void remoteResume() {
        Logger.info("Consumer", "remoteResume()");

        if (closed || !paused)
            return;

        paused = false;
        setMuted(false);
        if (track != null) {
            track.setEnabled(true);
        }
    }

    /**
     * Affects only audio consumers with an attached track; the value is passed straight to
     * AudioTrack.setVolume.
     */
    public void setRemoteOutVolume(double volume) {
        Logger.info("Consumer", "setRemoteOutVolume() " + volume);
        if (closed)
            return;
        if (QNTrackKind.AUDIO.equals(getTrackKind())) {
            if (track != null) {
                ((AudioTrack) track).setVolume(volume);
            }
        }
    }

    /**
     * Clears the rtp parameters and the track reference after the base class release.
     */
    @Override
    protected void release() {
        super.release();
        rtpParams = null;
        if (track != null) {
            track = null;
        }
    }

    @Override
    public String toString() {
        return "[ userId : " + mUserId + ", trackId: " + mTrackId + ", mute: " + isMuted() + "]";
    }

    /**
     * Equal when the track ids match and, if this consumer has a version, the versions match too;
     * a null track id equals nothing.
     */
    @Override
    public boolean equals(Object o) {
        if (mTrackId == null) {
            return false;
        }
        if (o instanceof TrackConsumer) {
            boolean equals = mTrackId.equals(((TrackConsumer) o).mTrackId);
            if (version == null) {
                return equals;
            }
            return equals && version.equals(((TrackConsumer) o).version);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return HashUtils.hash(HashUtils.hash(23, mTrackId), version);
    }

    /**
     * Each entry carries the track id, the lower-case kind name and the rtp parameters.
     */
    public static JSONArray toJsonArray(Collection<TrackConsumer> trackConsumers) {
        JSONArray consumerList = new JSONArray();
        for (TrackConsumer consumer : trackConsumers) {
            JSONObject jsonObject = new JSONObject();
            JsonFieldWriter.put(jsonObject, "trackid", consumer.getTrackId());
            JsonFieldWriter.put(jsonObject, "kind", consumer.getTrackKind().name().toLowerCase());
            JsonFieldWriter.put(jsonObject, "rtpparams", consumer.getRtpParams());
            consumerList.put(jsonObject);
        }
        return consumerList;
    }

    /**
     * Profile and mode are written only when enableMaxLayers is set and a sub-configuration is
     * chosen; mode is maintain when that configuration keeps its layer, and auto otherwise.
     */
    public static JSONArray toJsonArrayWithProfiles(Collection<TrackConsumer> trackConsumers, boolean enableMaxLayers) {
        JSONArray consumerList = new JSONArray();
        for (TrackConsumer consumer : trackConsumers) {
            JSONObject jsonObject = new JSONObject();
            JsonFieldWriter.put(jsonObject, "trackid", consumer.getTrackId());
            if (enableMaxLayers) {
                SubscribeConfig subscribeConfig = getSubscribeConfig(consumer);
                if (subscribeConfig != null) {
                    JsonFieldWriter.put(jsonObject, "profile", subscribeConfig.getProfile().getValue());
                    String mode = subscribeConfig.isMaintainLayer() ? "maintain" : "auto";
                    JsonFieldWriter.put(jsonObject, "mode", mode);
                }
            }
            consumerList.put(jsonObject);
        }
        return consumerList;
    }

    /**
     * Returns the first sub-configuration marked as chosen, cast to SubscribeConfig, or null when
     * the list is null or none is chosen.
     */
    public static SubscribeConfig getSubscribeConfig(RemoteTrack track) {
        int i = 0;
        while (track.getSubConfigures() != null && i < track.getSubConfigures().size()) {
            QNTrackSubConfiguration qnTrackSubConfiguration = track.getSubConfigures().get(i);
            if (qnTrackSubConfiguration.isChooseToSub()) {
                SubscribeConfig subscribeStreamSubConfiguration = (SubscribeConfig) track.getSubConfigures().get(i);
                return subscribeStreamSubConfiguration;
            }
            i = i + 1;
        }
        return null;
    }

    /**
     * Each array entry is upper-cased and looked up as a QNTrackProfile name; an unknown name
     * makes valueOf throw IllegalArgumentException.
     */
    public static List<SubscribeConfig> parseSubscribeConfigs(JSONArray subscribeConfigs) {
        List<SubscribeConfig> subscribeConfigList = new ArrayList<>();
        for (int i = 0; i < subscribeConfigs.length(); i++) {
            String profileName = subscribeConfigs.optString(i);
            SubscribeConfig subscribeConfig = new SubscribeConfig(QNTrackProfile.valueOf(profileName.toUpperCase()));
            subscribeConfigList.add(subscribeConfig);
        }
        return subscribeConfigList;
    }

    @Override
    public JSONObject toReportJson() {
        JSONObject data = new JSONObject();
        JsonFieldWriter.put(data, "track_id", getTrackId());
        return data;
    }

    /**
     * Records the first decoded frame for this track id; the renderer set up in attachTrack
     * reports it here.
     */
    @Override
    public void onFirstFrameDecoded() {
        StatsRecorder.getInstance().recordFirstFrameDecoded(getTrackId());
        Logger.debug("Consumer", "onFrame recordFirstFrameDecoded");
    }

    /**
     * Fills info.frame and info.frameSize from info.encryptedFrame and always returns 0. When a
     * frame carries tagged extra data, that data and the tail are left out of frameSize and the
     * extra bytes go to onGetExtraData. Other frames go to onDecrypt; with no callback set, or a
     * result of 0 or less, the bytes are copied through unchanged.
     */
    @Override
    public int Decrypt(FrameDecryptorImpl.DecryptorInfo info) {
        // Bounds the input to its valid size and opens the output to its full capacity before
        // anything is written.
        info.encryptedFrame.limit(info.encryptedSize);
        info.frame.limit(info.frame.capacity());
        info.frame.rewind();
        int extrDataSize = 0;
        int extrDataIndex = 0;
        int tailSize = 6;
        // A frame may end with 'Q', 'N' and a big-endian length; that many bytes of extra data precede this tail.
        if (info.encryptedSize > tailSize) {
            byte Q = info.encryptedFrame.get(info.encryptedSize - tailSize);
            byte N = info.encryptedFrame.get(info.encryptedSize - tailSize + 1);
            if (Q == 'Q' && N == 'N') {
                ByteOrder byteOrder = info.encryptedFrame.order();
                info.encryptedFrame.order(ByteOrder.BIG_ENDIAN);
                extrDataSize = info.encryptedFrame.getInt(info.encryptedSize - tailSize + 2);
                info.encryptedFrame.order(byteOrder);
                // A length that is negative, or that leaves no room for frame data, counts as no
                // extra data.
                if (extrDataSize < 0 || extrDataSize >= info.encryptedSize - tailSize) {
                    extrDataSize = 0;
                }
            }
        }
        if (extrDataSize > 0) {
            info.frame.put(info.encryptedFrame);
            info.frame.flip();
            // Example: with 100 bytes copied and an extra length of 10, the frame data is bytes 0
            // to 83, the extra data is bytes 84 to 93, and the 6-byte tail follows.
            info.frameSize = info.frame.remaining() - extrDataSize - tailSize;
            int dataSize = extrDataSize;
            synchronized (lock) {
                if (audioPacketCallback != null) {
                    ByteBuffer extrData = ByteBuffer.allocate(extrDataSize);
                    // Reads the extra bytes starting right after the frame data, then rewinds so
                    // the output starts at position 0 again. Without a callback the extra bytes
                    // are still left out of frameSize.
                    info.frame.position(info.frameSize);
                    info.frame.get(extrData.array(), extrDataIndex, extrDataSize);
                    info.frame.rewind();
                    audioPacketCallback.onGetExtraData(extrData, dataSize);
                }
            }
        } else {
            int decryptedSize = 0;
            synchronized (lock) {
                if (audioPacketCallback != null) {
                    decryptedSize = audioPacketCallback.onDecrypt(info.encryptedFrame,
                            info.encryptedSize, info.frame);
                }
            }
            // A positive size means the callback wrote the decrypted frame into info.frame;
            // otherwise the input is passed through unchanged.
            if (decryptedSize > 0) {
                info.frameSize = decryptedSize;
            } else {
                info.frame.put(info.encryptedFrame);
                info.frame.flip();
                info.frameSize = info.encryptedSize;
            }
        }
        return 0;
    }

    @Override
    public int GetMaxByteSize(int encryptedFrameSizeHint) {
        int maxFrameSize = 0;
        synchronized (lock) {
            if (audioPacketCallback != null) {
                maxFrameSize = audioPacketCallback.onSetMaxDecryptSize(encryptedFrameSizeHint);

            }
        }
        if (maxFrameSize == 0) {
            maxFrameSize = encryptedFrameSizeHint;
        }
        return maxFrameSize;
    }
}
