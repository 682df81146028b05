/*
 * Checks how track info, merge jobs, merge track options and forward jobs describe themselves as
 * strings and JSON. Small helpers build a QNTrack of a chosen kind and a fixed-size image.
 * Protected fields are filled through anonymous subclasses with instance initializers. The tests
 * check field names and unit changes in the JSON: bitrates go from bps to kbps, and render modes
 * become strings. They also check which keys are left out: rates that are zero or unset, images
 * without a URL, and an unset stretch mode or background. For forward jobs they check the internal
 * flag added to the URL, and that a track is rejected when set in the slot of the other kind.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.qiniu.droid.rtc.model.QNForwardJob;
import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeTrackOption;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoJobsTest {

    /**
     * The only thing that differs between tracks is the kind; the user is always "user", the tag
     * is empty, and the track is never muted.
     */
    private static QNTrack track(String id, boolean video) {
        return new QNTrack() {
            public String getTrackID() {
                return id;
            }

            public String getUserID() {
                return "user";
            }

            public String getTag() {
                return "";
            }

            public boolean isAudio() {
                return !video;
            }

            public boolean isVideo() {
                return video;
            }

            public boolean isMuted() {
                return false;
            }
        };
    }

    /**
     * The URL may be null; the merge test uses this to check that such an image is left out.
     */
    private static QNTranscodingLiveStreamingImage image(String url) {
        QNTranscodingLiveStreamingImage image = new QNTranscodingLiveStreamingImage();
        image.setUrl(url);
        image.setWidth(64);
        image.setHeight(32);
        return image;
    }

    @Test
    public void trackInfoMergeJobAndForwardJobDescribeThemselves() throws Exception {
        // The double braces create an anonymous subclass whose initializer sets the protected
        // profile field.
        QNTrackSubConfiguration low = new QNTrackSubConfiguration() { { mProfile = QNTrackProfile.LOW; } };
        QNTrackInfo info = new QNTrackInfo() {
            {
                mTrackId = "t1";
                mTrackKind = QNTrackKind.VIDEO;
                mConfigures = Collections.singletonList(low);
            }
        };
        info.setMaster(true);
        info.setTag("camera");
        assertTrue(info.isVideo());
        assertSame(QNTrackProfile.LOW, info.getSubConfigures().get(0).getProfile());
        // The expected string also shows the default muted value, false, which the test never
        // sets.
        assertEquals("{trackId: t1, master: true, kind: VIDEO, tag: camera, muted: false}", info.toString());

        QNMergeJob merge = new QNMergeJob();
        merge.setMergeJobId("job1");
        merge.setPublishUrl("rtmp://127.0.0.1/live/s");
        merge.setWidth(1280);
        merge.setHeight(720);
        merge.setFps(25);
        merge.setBitrate(1500000);
        merge.setStretchMode(QNRenderMode.ASPECT_FIT);
        merge.setWatermarks(Arrays.asList(image("wm.png"), image(null)));
        merge.setBackground(image("bg.png"));
        JSONObject json = merge.toJsonObject();
        // 1500000 bps is sent as 1500 kbps.
        assertEquals(1500, json.getInt("kbps"));
        assertEquals("aspectFit", json.getString("stretchMode"));
        // The watermark without a URL is left out.
        assertEquals(1, json.getJSONArray("watermarks").length());
        assertEquals("bg.png", json.getJSONObject("background").getString("url"));
        // No minimum bitrate was set, so minRate is absent.
        assertFalse(json.has("minRate"));

        QNMergeTrackOption option = new QNMergeTrackOption();
        option.setTrackId("t1");
        option.setWidth(640);
        option.setHeight(360);
        option.setStretchMode(QNRenderMode.FILL);
        JSONObject optionJson = option.toJsonObject();
        assertEquals("t1", optionJson.getString("trackid"));
        // FILL is sent as scaleToFit, while ASPECT_FIT above is sent as aspectFit.
        assertEquals("scaleToFit", optionJson.getString("stretchMode"));
        assertEquals(640, optionJson.getInt("w"));

        QNForwardJob forward = new QNForwardJob();
        forward.setForwardJobId("fwd1");
        forward.setPublishUrl("rtmp://127.0.0.1/live/s?key=1");
        forward.setAudioTrack(track("a1", false));
        forward.setVideoTrack(track("v1", true));
        JSONObject forwardJson = forward.toJsonObject();
        // The URL already has a query string, so the flag is appended with an ampersand and
        // defaults to true.
        assertEquals("rtmp://127.0.0.1/live/s?key=1&internal=true", forwardJson.getString("publishUrl"));
        assertFalse(forwardJson.getBoolean("audioOnly"));
        // The audio track is listed before the video track, and each entry carries only its track
        // ID.
        assertEquals("[{\"trackid\":\"a1\"},{\"trackid\":\"v1\"}]", forwardJson.getJSONArray("tracks").toString());
    }

    @Test
    public void forwardJobKeepsTracksOfTheirOwnKind() throws Exception {
        QNForwardJob forward = new QNForwardJob();
        forward.setPublishUrl("rtmp://127.0.0.1/live/s");
        forward.setInternalForward(false);
        QNTrack audio = track("a1", false);
        forward.setAudioTrack(audio);
        // A video track passed as the audio track is ignored, and so is an audio track passed as
        // the video track below, so only the first audio track remains.
        forward.setAudioTrack(track("v1", true));
        forward.setVideoTrack(track("a2", false));
        assertSame(audio, forward.getAudioTrack());

        JSONObject json = forward.toJsonObject();
        // This URL has no query string, so the flag starts one with "?" and carries the false
        // value set above.
        assertEquals("rtmp://127.0.0.1/live/s?internal=false", json.getString("publishUrl"));
        // Only an audio track was accepted, so the job is audio-only and the track list holds one
        // entry.
        assertTrue(json.getBoolean("audioOnly"));
        assertEquals(1, json.getJSONArray("tracks").length());
    }

    @Test
    public void mergeJobSendsRatesInKbpsOnlyWhenPositive() throws Exception {
        QNMergeJob merge = new QNMergeJob();
        // 800000 becomes minRate 800, and a maximum of 0 leaves maxRate out of the JSON.
        merge.setMinBitrate(800000);
        merge.setMaxBitrate(0);
        JSONObject json = merge.toJsonObject();
        assertEquals(800, json.getInt("minRate"));
        assertFalse(json.has("maxRate"));
        assertFalse(json.has("stretchMode"));
        assertFalse(json.has("background"));
    }
}
