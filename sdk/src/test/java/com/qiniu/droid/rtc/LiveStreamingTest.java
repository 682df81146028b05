/*
 * setUp initializes the SDK, creates and joins a client, and publishes a microphone track and a
 * custom video track, so every config can name real published track ids. Tests start and stop
 * streams through the client, then read what the engine received via EngineSide.lastCall. Each
 * config's toJsonObject output is compared with an exact expected string. The engine's replies are
 * played by calling the listener the client handed to the engine.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Direct and transcoding live streaming from a joined client: what reaches the engine, the JSON
 * the configs build, and the listener the engine answers.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamingTest {
    private QNRTCClient client;
    private QNMicrophoneAudioTrack microphone;
    private QNCustomVideoTrack video;

    @Before
    public void setUp() {
        QNRTC.init(RuntimeEnvironment.getApplication(), new QNRTCSetting(), device -> { });
        client = QNRTC.createClient(new RecordingClientListener());
        client.join(RoomToken.make("app1", "room1", "alice", "ak", "sk"));
        microphone = QNRTC.createMicrophoneAudioTrack();
        video = QNRTC.createCustomVideoTrack();
        client.publish(microphone, video);
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void directLiveStreamingStartsAndStopsWithItsJson() {
        List<String> results = new ArrayList<>();
        QNLiveStreamingListener appListener = new QNLiveStreamingListener() {
            @Override
            public void onStarted(String streamID) {
                results.add("started " + streamID);
            }

            @Override
            public void onStopped(String streamID) {
                results.add("stopped " + streamID);
            }

            @Override
            public void onTranscodingTracksUpdated(String streamID) {
                results.add("tracks " + streamID);
            }

            @Override
            public void onError(String streamID, QNLiveStreamingErrorInfo error) {
                results.add("error " + streamID + " " + error.getType() + " " + error.getCode());
            }
        };
        client.setLiveStreamingListener(appListener);
        QNDirectLiveStreamingConfig config = new QNDirectLiveStreamingConfig();
        config.setStreamID("direct1");
        config.setUrl("rtmp://127.0.0.1/live/room1");
        config.setAudioTrack(microphone);
        config.setVideoTrack(video);

        client.startLiveStreaming(config);
        // The engine receives the config object itself, checked by identity.
        assertSame(config, EngineSide.lastCall("startDirectLiveStreaming").get(0));
        // Slashes appear escaped as "\/" in the JSON, hence the doubled backslashes; the URL gains
        // "?internal=true", audioOnly is false because a video track is set, and tracks list audio
        // then video.
        assertEquals("{\"id\":\"direct1\",\"publishUrl\":\"rtmp:\\/\\/127.0.0.1\\/live\\/room1?internal=true\","
                + "\"audioOnly\":false,\"tracks\":[{\"trackid\":\"" + microphone.getTrackID() + "\"},"
                + "{\"trackid\":\"" + video.getTrackID() + "\"}]}", config.toJsonObject().toString());
        client.stopLiveStreaming(config);
        assertSame(config, EngineSide.lastCall("stopDirectLiveStreaming").get(0));

        // The engine answers on the listener it was handed, which is the app's own.
        QNLiveStreamingListener engineSide = (QNLiveStreamingListener) EngineSide.lastCall("setLiveStreamingListener").get(0);
        engineSide.onStarted("direct1");
        // The error's type and code arrive in the app listener unchanged.
        engineSide.onError("direct1", new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.STOP, 10041, "x"));
        assertEquals(Arrays.asList("started direct1", "error direct1 STOP 10041"), results);
    }

    @Test
    public void directJsonOfAudioOnlyAndOfAUrlWithAQuery() {
        QNDirectLiveStreamingConfig config = new QNDirectLiveStreamingConfig();
        config.setStreamID("direct2");
        config.setUrl("rtmp://127.0.0.1/live/room1?key=k");
        config.setAudioTrack(microphone);
        // With a query already on the URL the flag is joined with '&' instead of '?', and with no
        // video track audioOnly is true and only the microphone is listed.
        assertEquals("{\"id\":\"direct2\",\"publishUrl\":\"rtmp:\\/\\/127.0.0.1\\/live\\/room1?key=k&internal=true\","
                + "\"audioOnly\":true,\"tracks\":[{\"trackid\":\"" + microphone.getTrackID() + "\"}]}",
                config.toJsonObject().toString());
    }

    @Test
    public void transcodingLiveStreamingWithTracksAndItsJson() {
        QNTranscodingLiveStreamingConfig config = new QNTranscodingLiveStreamingConfig();
        config.setStreamID("merge1");
        config.setUrl("rtmp://127.0.0.1/live/merge1");
        config.setWidth(1280);
        config.setHeight(720);
        config.setVideoFrameRate(20);
        config.setBitrate(2000);
        // A max of 0 counts as unset, so only minRate appears in the JSON.
        config.setBitrateRange(1000, 0);
        config.setRenderMode(QNRenderMode.ASPECT_FIT);
        config.setHoldLastFrame(true);
        QNTranscodingLiveStreamingImage logo = image("http://127.0.0.1/logo.png", 100, 50);
        // The second watermark has width 0 and is left out, and the background, with an empty URL,
        // is left out too.
        config.setWatermarks(Arrays.asList(logo, image("http://127.0.0.1/empty.png", 0, 50)));
        config.setBackground(image("", 1280, 720));
        client.startLiveStreaming(config);
        assertSame(config, EngineSide.lastCall("startTranscodingLiveStreaming").get(0));
        // Only the valid watermark is sent, the invalid background and the unset max rate not at all.
        assertEquals("{\"id\":\"merge1\",\"publishUrl\":\"rtmp:\\/\\/127.0.0.1\\/live\\/merge1\",\"width\":1280,"
                + "\"height\":720,\"fps\":20,\"kbps\":2000,\"holdLastFrame\":true,\"minRate\":1000,"
                + "\"stretchMode\":\"aspectFit\",\"watermarks\":[{\"w\":100,\"h\":50,\"x\":10,\"y\":20,"
                + "\"url\":\"http:\\/\\/127.0.0.1\\/logo.png\"}]}", config.toJsonObject().toString());

        QNTranscodingLiveStreamingTrack track = new QNTranscodingLiveStreamingTrack();
        track.setTrackID(video.getTrackID());
        track.setX(0);
        track.setY(0);
        track.setZOrder(1);
        track.setWidth(640);
        track.setHeight(360);
        track.setSEIEnabled(true);
        List<QNTranscodingLiveStreamingTrack> tracks = Collections.singletonList(track);
        client.setTranscodingLiveStreamingTracks("merge1", tracks);
        // The stream id and the same list object are the call's two arguments.
        assertEquals(Arrays.asList("merge1", tracks), EngineSide.lastCall("setTranscodingLiveStreamingTracks"));
        // A track with no render mode set serializes as "aspectFill", and the SEI flag goes out as
        // "supportsei".
        assertEquals("{\"trackid\":\"" + video.getTrackID() + "\",\"stretchMode\":\"aspectFill\",\"x\":0,\"y\":0,"
                + "\"z\":1,\"w\":640,\"h\":360,\"supportsei\":true}", track.toJsonObject().toString());
        client.removeTranscodingLiveStreamingTracks("merge1", tracks);
        assertEquals(Arrays.asList("merge1", tracks), EngineSide.lastCall("removeTranscodingLiveStreamingTracks"));

        client.stopLiveStreaming(config);
        assertSame(config, EngineSide.lastCall("stopTranscodingLiveStreaming").get(0));
    }

    /**
     * Every image sits at x 10, y 20, which is where the expected watermark JSON gets those
     * values.
     */
    private static QNTranscodingLiveStreamingImage image(String url, int width, int height) {
        QNTranscodingLiveStreamingImage image = new QNTranscodingLiveStreamingImage();
        image.setUrl(url);
        image.setX(10);
        image.setY(20);
        image.setWidth(width);
        image.setHeight(height);
        return image;
    }
}
