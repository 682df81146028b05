/*
 * Feeds synthetic engine reports into a joined client and checks what the client exposes. Each
 * test starts the SDK, creates a client, joins a room, and gets the engine event listener so it
 * can push local, remote and per-user reports as the engine would. The test then reads per-track
 * stats and per-user network quality from the client. A registered quality listener is also
 * checked; it is called on its own timer. Native grade indexes are checked separately, as is the
 * rule that a repeated profile in one report list keeps the later entry.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qiniu.droid.rtc.internal.RtcEngineEventListener;
import com.qiniu.droid.rtc.internal.RtcStatsReport;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Track statistics and network quality, fed by the engine's reports into the client's collector.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    private QNRTCClient client;
    private RtcEngineEventListener engine;

    @Before
    public void setUp() {
        // The device callback does nothing, since these tests only push reports.
        QNRTC.init(RuntimeEnvironment.getApplication(), new QNRTCSetting(), device -> { });
        client = QNRTC.createClient(new RecordingClientListener());
        client.join(RoomToken.make("app1", "room1", "alice", "ak", "sk"));
        // The tests push reports to this listener directly, so nothing goes over a network.
        engine = EngineSide.events();
    }

    @After
    public void tearDown() {
        // The SDK is shut down after every test so that the next test's init starts from nothing.
        QNRTC.deinit();
    }

    /**
     * Builds one report. A video report puts the bitrate in the first rate slot and fills the next
     * two slots with 20 and 2. An audio report puts the bitrate in the fourth slot and 1 in the
     * fifth. The RTT is always last. For example, video at 900000 gives 900000, 20, 2, 0, 0
     * followed by the RTT.
     */
    static RtcStatsReport report(String trackId, String userId, QNTrackKind kind, QNTrackProfile profile,
                                         int nativeGrade, int bitrate, int rtt) {
        boolean video = kind == QNTrackKind.VIDEO;
        return new RtcStatsReport(trackId, userId, kind, profile, QNNetworkGrade.fromNativeIndex(nativeGrade),
                video ? bitrate : 0, video ? 20 : 0, video ? 2 : 0, video ? 0 : bitrate, video ? 0 : 1, rtt);
    }

    @Test
    public void trackStatsAndNetworkQualityReachTheApp() throws Exception {
        CountDownLatch notified = new CountDownLatch(1);
        // A one-element array lets the lambda store the quality it received.
        QNNetworkQuality[] heard = new QNNetworkQuality[1];
        client.setNetworkQualityListener(quality -> {
            // Only a quality with GOOD uplink releases the latch, so earlier reports of other
            // grades are ignored.
            if (quality.uplinkNetworkGrade == QNNetworkGrade.GOOD) {
                heard[0] = quality;
                notified.countDown();
            }
        });
        // A report with no track ID carries alice's own grade; the test expects native index 1 to
        // reach the listener as GOOD.
        engine.onStatisticsUpdated(report(null, "alice", QNTrackKind.VIDEO, null, 1, 0, 0));
        engine.onLocalStatisticsUpdated(Arrays.asList(
                report("v1", "alice", QNTrackKind.VIDEO, QNTrackProfile.LOW, 1, 150000, 30),
                report("v1", "alice", QNTrackKind.VIDEO, QNTrackProfile.HIGH, 1, 900000, 30),
                report("a1", "alice", QNTrackKind.AUDIO, null, 1, 32000, 30)));
        engine.onRemoteStatisticsUpdated(Arrays.asList(
                report("v2", "bob", QNTrackKind.VIDEO, QNTrackProfile.MEDIUM, 3, 400000, 40),
                report("a2", "bob", QNTrackKind.AUDIO, null, 3, 24000, 40)));
        // This second report for v2 has a different bitrate and RTT. The asserts below expect the
        // RTT to change to 55 while the downlink bitrate stays at 400000.
        engine.onRemoteTrackGroupsUpdated(Collections.singletonList(
                report("v2", "bob", QNTrackKind.VIDEO, QNTrackProfile.MEDIUM, 3, 410000, 55)));

        List<QNLocalVideoTrackStats> local = client.getLocalVideoTrackStats().get("v1");
        assertEquals(2, local.size());
        // The LOW and HIGH entries are kept in the order they were reported, so index 1 is HIGH.
        assertEquals(QNTrackProfile.HIGH, local.get(1).profile);
        assertEquals(900000, local.get(1).uplinkBitrate);
        assertEquals(32000, client.getLocalAudioTrackStats().get("a1").uplinkBitrate);
        QNRemoteVideoTrackStats remoteVideo = client.getRemoteVideoTrackStats().get("v2");
        assertEquals(400000, remoteVideo.downlinkBitrate);
        assertEquals(55, remoteVideo.uplinkRTT);
        assertEquals(24000, client.getRemoteAudioTrackStats().get("a2").downlinkBitrate);
        // Bob's reports use native index 3, which is expected to become POOR.
        assertEquals(QNNetworkGrade.POOR, client.getUserNetworkQuality().get("bob").downlinkNetworkGrade);

        // The collector tells the listener every 3 s on its own timer.
        assertTrue(notified.await(4, TimeUnit.SECONDS));
        // Both grades come from alice's report with native index 1.
        assertEquals(QNNetworkGrade.GOOD, heard[0].downlinkNetworkGrade);
    }

    @Test
    public void nativeGradesMapFromMinusOne() {
        assertEquals(QNNetworkGrade.INVALID, QNNetworkGrade.fromNativeIndex(-1));
        assertEquals(QNNetworkGrade.EXCELLENT, QNNetworkGrade.fromNativeIndex(0));
        assertEquals(QNNetworkGrade.POOR, QNNetworkGrade.fromNativeIndex(3));
    }

    @Test
    public void aRepeatedProfileKeepsTheReportsAfterIt() {
        engine.onLocalStatisticsUpdated(Arrays.asList(
                report("v1", "alice", QNTrackKind.VIDEO, QNTrackProfile.LOW, 1, 100000, 30),
                report("v1", "alice", QNTrackKind.VIDEO, QNTrackProfile.LOW, 1, 120000, 30),
                report("a1", "alice", QNTrackKind.AUDIO, null, 1, 32000, 30)));
        assertEquals(120000, client.getLocalVideoTrackStats().get("v1").get(0).uplinkBitrate);
        assertEquals(32000, client.getLocalAudioTrackStats().get("a1").uplinkBitrate);
    }
}
