/*
 * Callback interface, built on BaseListener, for signalling events: a user joining, tracks being
 * published, unpublished, subscribed or unsubscribed, and streams being published or unpublished.
 * It also reports a remote media track added for a user and delivers statistics reports.
 */
package com.qiniu.droid.rtc.signal;

import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.core.BaseListener;
import com.qiniu.droid.rtc.model.StreamInfo;
import com.qiniu.droid.rtc.model.TrackInfo;

import java.util.List;

import org.webrtc.MediaStreamTrack;

public interface SignalListener extends BaseListener {
    void onUserJoined(String userId);

    void onTracksPublished(List<TrackInfo> trackInfoList);

    void onTracksUnpublished(List<TrackInfo> trackInfoList);

    void onTracksSubscribed(List<TrackInfo> trackInfoList);

    void onTracksUnsubscribed(List<TrackInfo> trackInfoList);

    void onStreamsPublished(List<StreamInfo> streamInfoList);

    void onStreamsUnpublished(List<StreamInfo> streamInfoList);

    void onTrackAdded(String userId, MediaStreamTrack track);

    void onStatisticsReport(QNStatisticsReport report);
}
