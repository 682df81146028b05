/*
 * Collects options for one local track through chained setters, then create() turns them into a
 * TrackProducer. It looks up the track source for the chosen source type, applies video preview
 * and encode formats from the builder or from QNRTCSetting, asks the RoomManager for a producer
 * and copies the tag, master flag, multi-stream flag and bitrate onto it. If a render window was
 * set, it is bound through the engine. create() never resets the fields, so a reused builder keeps
 * its earlier values.
 */
package com.qiniu.droid.rtc.room;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.QNTrackInfoBuilder;
import com.qiniu.droid.rtc.QNVideoFormat;
import com.qiniu.droid.rtc.engine.RTCEngineImpl;
import com.qiniu.droid.rtc.engine.TrackManager;
import com.qiniu.droid.rtc.source.TrackSource;
import com.qiniu.droid.rtc.source.VideoTrackSource;
import com.qiniu.droid.rtc.utils.Logger;

public class TrackInfoBuilder extends QNTrackInfoBuilder {
    /**
     * Only used in create() to bind the render window to the new producer.
     */
    private RTCEngineImpl renderer;
    private QNRTCSetting setting;
    private TrackManager sourceFactory;
    private RoomManager producerFactory;

    /**
     * Unset values act as fallbacks in create(): a null format or a bitrate of 0 or less means the
     * value comes from the setting instead.
     */
    private boolean         master;
    private QNSourceType sourceType;
    private QNVideoFormat   previewFormat;
    private QNVideoFormat   encodeFormat;
    private QNSurfaceView   renderWindow;
    private int             bitrate;
    private String          tag;
    private boolean         multiStream;

    public TrackInfoBuilder(
            RTCEngineImpl renderer,
            QNRTCSetting setting,
            TrackManager sourceFactory,
            RoomManager producerFactory) {
        this.renderer = renderer;
        this.setting = setting;
        this.sourceFactory = sourceFactory;
        this.producerFactory = producerFactory;
    }

    @Override
    public QNTrackInfoBuilder setSourceType(QNSourceType sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    @Override
    public QNTrackInfoBuilder setMaster(boolean master) {
        this.master = master;
        return this;
    }

    @Override
    public QNTrackInfoBuilder setBitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    @Override
    public QNTrackInfoBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public QNTrackInfoBuilder setVideoPreviewFormat(QNVideoFormat format) {
        this.previewFormat = format;
        return this;
    }

    @Override
    public QNTrackInfoBuilder setVideoEncodeFormat(QNVideoFormat format) {
        this.encodeFormat = format;
        return this;
    }

    @Override
    public QNTrackInfoBuilder setRenderWindow(QNSurfaceView window) {
        this.renderWindow = window;
        return this;
    }

    @Override
    public QNTrackInfoBuilder enableMultiStream(boolean enabled) {
        this.multiStream = enabled;
        return this;
    }

    @Override
    public QNTrackInfo create() {
        // Without a source type nothing can be looked up, so create() logs and returns null.
        if (sourceType == null) {
            Logger.warn("RTCTrackInfoBuilder", "invalidate source type");
            return null;
        }

        TrackSource source = sourceFactory.getSource(sourceType);
        if (source == null) {
            Logger.warn("RTCTrackInfoBuilder", "can't find track source for " + sourceType.name());
            return null;
        }
        // Preview format falls back to the setting for any video source, but the encode format
        // falls back only for VIDEO_CAMERA; other video sources keep whatever encode format they
        // already have.
        if (source instanceof VideoTrackSource) {
            if (previewFormat != null) {
                ((VideoTrackSource) source).setPreviewFormat(previewFormat);
            } else {
                ((VideoTrackSource) source).setPreviewFormat(setting.getVideoPreviewFormat());
            }
            if (encodeFormat != null) {
                ((VideoTrackSource) source).setEncodeFormat(encodeFormat);
            } else if (QNSourceType.VIDEO_CAMERA.equals(sourceType)) {
                ((VideoTrackSource) source).setEncodeFormat(setting.getVideoEncodeFormat());
            }
        }
        // When no producer is returned, none of the options below are applied and create() returns
        // null.
        TrackProducer producer = producerFactory.createProducer(source);
        if (producer != null) {
            producer.setTag(tag);
            producer.setMaster(master);
            producer.setMultiStream(multiStream);
            // An explicit positive bitrate wins; otherwise a camera track with a setting video
            // bitrate of 800000 gets 800000, and an audio track takes the setting audio bitrate.
            // Other source types, or non-positive setting values, leave the producer bitrate
            // unset.
            if (bitrate > 0) {
                producer.setBitrate(bitrate);
            } else {
                if (QNSourceType.VIDEO_CAMERA.equals(sourceType) && setting.getVideoBitrate() > 0) {
                    producer.setBitrate(setting.getVideoBitrate());
                } else if (QNSourceType.AUDIO.equals(sourceType) && setting.getAudioBitrate() > 0) {
                    producer.setBitrate(setting.getAudioBitrate());
                }
            }

            if (renderWindow != null) {
                renderer.setRenderWindow(producer, renderWindow);
            }
        }
        return producer;
    }
}
