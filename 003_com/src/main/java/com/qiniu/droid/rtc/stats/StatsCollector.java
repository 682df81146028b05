/*
 * Holds the latest local and remote track statistics reports, keyed by track id, and turns them on
 * request into the public per-kind stats maps. Callers push fresh report lists through the update
 * methods and read through the getters; all of these synchronize on the instance. A timer started
 * in the constructor pushes the shared network quality object to the listener every three seconds
 * until cancelTimer runs. Remote stats pair each downlink report with the first report of the
 * matching track group to fill in uplink loss and RTT.
 */
package com.qiniu.droid.rtc.stats;

import com.qiniu.droid.rtc.QNLocalAudioTrackStats;
import com.qiniu.droid.rtc.QNLocalVideoTrackStats;
import com.qiniu.droid.rtc.QNNetworkGrade;
import com.qiniu.droid.rtc.QNNetworkQuality;
import com.qiniu.droid.rtc.QNNetworkQualityListener;
import com.qiniu.droid.rtc.QNRemoteAudioTrackStats;
import com.qiniu.droid.rtc.QNRemoteVideoTrackStats;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.internal.RtcStatsReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Track 状态数据收集器
 */
public class StatsCollector implements StatsProvider {

    /**
     * Each list holds at most one report per profile, and a list is created only when a report is
     * added to it, so no list is ever empty.
     */
    private final Map<String, List<RtcStatsReport>> localTracks = new HashMap<>();
    private final Map<String, RtcStatsReport> remoteTracks = new HashMap<>();
    /**
     * Keyed by track id; getFirstTrack reads only the first entry of each group.
     */
    private final Map<String, List<RtcStatsReport>> remoteTrackGroups = new HashMap<>();
    /**
     * Keyed by user id; entries are added or overwritten but never removed, so a user's last
     * reported grade is kept across updates.
     */
    private final Map<String, QNNetworkQuality> userNetworkQualities = new HashMap<>();
    /**
     * The listener receives this same mutable instance on every tick, not a copy; setNetworkGrade
     * writes both directions to a single grade.
     */
    private final QNNetworkQuality networkQuality;
    private final Timer statsTimer;
    private QNNetworkQualityListener networkQualityListener = null;

    /**
     * 构造方法，启动每 3 秒回调一次网络质量的定时器
     */
    public StatsCollector() {
        networkQuality = new QNNetworkQuality();
        networkQuality.downlinkNetworkGrade = QNNetworkGrade.INVALID;
        networkQuality.uplinkNetworkGrade = QNNetworkGrade.INVALID;
        statsTimer = new Timer();
        // A delay of 0 makes the first callback run at once on the Timer's own thread, then every
        // 3000 ms. The null check happens outside the lock, and the call itself runs inside it, so
        // it cannot overlap an update.
        statsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (networkQualityListener != null) {
                    synchronized (StatsCollector.this) {
                        networkQualityListener.onNetworkQualityNotified(networkQuality);
                    }
                }
            }
        }, 0, 3000);
    }

    /**
     * 停止定时器
     */
    public synchronized void cancelTimer() {
        if (statsTimer != null) {
            statsTimer.cancel();
        }
    }

    /**
     * 设置网络等级
     *
     * @param grade 网络等级
     */
    public synchronized void setNetworkGrade(QNNetworkGrade grade) {
        networkQuality.uplinkNetworkGrade = grade;
        networkQuality.downlinkNetworkGrade = grade;
    }

    /**
     * 更新本地 Track 状态报告
     *
     * @param reports 所有类型 Track 的状态报告列表
     */
    public synchronized void updateLocalTracks(List<RtcStatsReport> reports) {
        localTracks.clear();
        // A report whose profile already appears under its track id replaces the earlier one in
        // place. For example, reports A/HIGH, A/LOW and A/HIGH again give A → [third report, LOW].
        nextReport:
        for (RtcStatsReport report : reports) {
            List<RtcStatsReport> tracks = localTracks.get(report.trackId);
            if (tracks == null) {
                tracks = new ArrayList<>();
                localTracks.put(report.trackId, tracks);
            }
            for (int i = 0; i < tracks.size(); i++) {
                RtcStatsReport r = tracks.get(i);
                if (r.profile == report.profile) {
                    tracks.set(i, report);
                    continue nextReport;
                }
            }
            tracks.add(report);
        }
    }

    /**
     * 更新远端 Track 状态报告
     *
     * @param reports 所有类型 Track 的状态报告列表
     */
    public synchronized void updateRemoteTracks(List<RtcStatsReport> reports) {
        remoteTracks.clear();
        for (RtcStatsReport report : reports) {
            remoteTracks.put(report.trackId, report);
        }
    }

    /**
     * 更新远端 Track 轨道组状态报告
     *
     * @param reports 所有类型 Track 的状态报告列表
     */
    public synchronized void updateRemoteTrackGroups(List<RtcStatsReport> reports) {
        // The groups are built in a local map and only then swapped in, so the clear and refill
        // happen together at the end of the loop.
        Map<String, List<RtcStatsReport>> trackGroups = new HashMap<>();
        for (RtcStatsReport report : reports) {
            List<RtcStatsReport> group = trackGroups.get(report.trackId);
            if (group == null) {
                group = new ArrayList<>();
                trackGroups.put(report.trackId, group);
            }
            group.add(report);
            QNNetworkQuality quality = new QNNetworkQuality();
            quality.downlinkNetworkGrade = report.networkGrade;
            quality.uplinkNetworkGrade = report.networkGrade;
            // If one user has several reports in a list, the last one decides that user's grade.
            userNetworkQualities.put(report.userId, quality);
        }
        remoteTrackGroups.clear();
        remoteTrackGroups.putAll(trackGroups);
    }

    /**
     * 设置网络质量回调监听器
     */
    @Override
    public synchronized void setNetworkQualityListener(QNNetworkQualityListener networkQualityListener) {
        this.networkQualityListener = networkQualityListener;
    }

    /**
     * 获取用户网络质量数据
     */
    @Override
    public synchronized Map<String, QNNetworkQuality> getUserNetworkQuality() {
        Map<String, QNNetworkQuality> netQuality = new HashMap<>();
        // Only users who own at least one current remote track and have a recorded grade appear,
        // with one entry per user even if they have several tracks.
        for (RtcStatsReport report : remoteTracks.values()) {
            QNNetworkQuality quality = userNetworkQualities.get(report.userId);
            if (quality != null) {
                netQuality.put(report.userId, quality);
            }
        }
        return netQuality;
    }

    /**
     * 获取远端视频 Track 状态报告
     */
    @Override
    public synchronized Map<String, QNRemoteVideoTrackStats> getRemoteVideoTrackStats() {
        Map<String, QNRemoteVideoTrackStats> trackStats = new HashMap<>();
        for (RtcStatsReport report : remoteTracks.values()) {
            if (report.trackKind != QNTrackKind.VIDEO) {
                continue;
            }
            // Without a matching group, the uplink fields stay at whatever default
            // QNRemoteVideoTrackStats gives them.
            RtcStatsReport trackGroup = getFirstTrack(remoteTrackGroups, report.trackId);
            QNRemoteVideoTrackStats stats = new QNRemoteVideoTrackStats();
            stats.profile = report.profile;
            stats.downlinkBitrate = report.videoBitrate;
            stats.downlinkFrameRate = report.frameRate;
            stats.downlinkLostRate = report.videoLostRate;
            if (trackGroup != null) {
                stats.uplinkLostRate = trackGroup.videoLostRate;
                stats.uplinkRTT = trackGroup.rtt;
            }
            trackStats.put(report.trackId, stats);
        }
        return trackStats;
    }

    /**
     * 获取远端音频 Track 状态报告
     */
    @Override
    public synchronized Map<String, QNRemoteAudioTrackStats> getRemoteAudioTrackStats() {
        Map<String, QNRemoteAudioTrackStats> trackStats = new HashMap<>();
        for (RtcStatsReport report : remoteTracks.values()) {
            if (report.trackKind != QNTrackKind.AUDIO) {
                continue;
            }
            RtcStatsReport trackGroup = getFirstTrack(remoteTrackGroups, report.trackId);
            QNRemoteAudioTrackStats stats = new QNRemoteAudioTrackStats();
            stats.downlinkBitrate = report.audioBitrate;
            stats.downlinkLostRate = report.audioLostRate;
            if (trackGroup != null) {
                stats.uplinkLostRate = trackGroup.audioLostRate;
                stats.uplinkRTT = trackGroup.rtt;
            }
            trackStats.put(report.trackId, stats);
        }
        return trackStats;
    }

    /**
     * 获取本地视频 Track 状态报告
     */
    @Override
    public synchronized Map<String, List<QNLocalVideoTrackStats>> getLocalVideoTrackStats() {
        Map<String, List<QNLocalVideoTrackStats>> trackStats = new HashMap<>();
        for (List<RtcStatsReport> reports : localTracks.values()) {
            // The kind of the first report decides the kind of the whole list. Each report becomes
            // one stats entry, so a track with two profiles yields two entries.
            if (reports.get(0).trackKind != QNTrackKind.VIDEO) {
                continue;
            }
            List<QNLocalVideoTrackStats> stats = new ArrayList<>();
            for (RtcStatsReport report : reports) {
                QNLocalVideoTrackStats localVideoStats = new QNLocalVideoTrackStats();
                localVideoStats.profile = report.profile;
                localVideoStats.uplinkBitrate = report.videoBitrate;
                localVideoStats.uplinkFrameRate = report.frameRate;
                localVideoStats.uplinkLostRate = report.videoLostRate;
                localVideoStats.uplinkRTT = report.rtt;
                stats.add(localVideoStats);
            }
            trackStats.put(reports.get(0).trackId, stats);
        }
        return trackStats;
    }

    /**
     * 获取本地音频 Track 状态报告
     */
    @Override
    public synchronized Map<String, QNLocalAudioTrackStats> getLocalAudioTrackStats() {
        Map<String, QNLocalAudioTrackStats> trackStats = new HashMap<>();
        for (List<RtcStatsReport> reports : localTracks.values()) {
            if (reports.get(0).trackKind != QNTrackKind.AUDIO) {
                continue;
            }
            // Local audio reads only the first report in the list, even if other profiles were
            // stored for the track.
            RtcStatsReport report = reports.get(0);
            QNLocalAudioTrackStats stats = new QNLocalAudioTrackStats();
            stats.uplinkBitrate = report.audioBitrate;
            stats.uplinkLostRate = report.audioLostRate;
            stats.uplinkRTT = report.rtt;
            trackStats.put(reports.get(0).trackId, stats);
        }
        return trackStats;
    }

    /**
     * Returns null when the id has no group or an empty group; callers then skip the uplink
     * fields.
     */
    private static RtcStatsReport getFirstTrack(Map<String, List<RtcStatsReport>> trackGroups, String managedId) {
        List<RtcStatsReport> group = trackGroups.get(managedId);
        if (group != null && !group.isEmpty()) {
            return group.get(0);
        }
        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops the timer thread when the collector is garbage-collected, in case cancelTimer was
        // never called.
        cancelTimer();
        super.finalize();
    }
}
