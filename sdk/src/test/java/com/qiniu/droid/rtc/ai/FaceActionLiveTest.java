/*
 * Tests action liveness: a session opened through AiTestBase.startSession, frames pushed onto the
 * track and recorded as an mp4 in the cache directory, and then either a commit that posts the
 * recording or a cancel that keeps it and sends nothing. Recording sizes are checked as 32 header
 * bytes plus one raw NV21 frame per pushed frame.
 */
package com.qiniu.droid.rtc.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveCode;
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActionLive;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Action liveness: codes, recording the track, commit, cancel. */
@RunWith(RobolectricTestRunner.class)
public class FaceActionLiveTest extends AiTestBase {
    /**
     * 320 * 240 * 3 / 2 = 115200 bytes per recorded frame.
     */
    private static final int FRAME_BYTES = W * H * 3 / 2;
    private final QNFaceActionLiveDetector detector = new QNFaceActionLiveDetector();

    private void startSession() throws Exception {
        QNFaceActLiveCode code = startSession(detector);
        assertEquals(code.errorMsg, 0, code.errorCode);
        assertEquals(2, code.result.faceActions.size());
    }

    /**
     * Recordings are the mp4 files in the cache directory.
     */
    private File[] recordings() {
        return context.getCacheDir().listFiles((dir, name) -> name.endsWith(".mp4"));
    }

    @Test
    public void recordedFramesAreCommittedForTheSession() throws Exception {
        startSession();
        for (int i = 0; i < 5; i++) {
            // Pushed directly onto the track; the recording does not wait for the looper.
            push(0);
        }
        AtomicReference<QNFaceActionLive> result = new AtomicReference<>();
        detector.commit(result::set);
        QNFaceActionLive live = await(result, false, 0);
        assertEquals(live.errorMsg, 0, live.errorCode);

        // The service got the five frames in an mp4 (ftyp and mdat headers, 32 bytes).
        JSONObject answer = new JSONObject(server.getAiRequests("face-actlive-v2").get(0).response).getJSONObject("response");
        assertEquals("mp4", answer.getJSONObject("result").getString("video_format"));
        // 32 + 5 * 115200 = 576032 bytes.
        assertEquals(32 + 5 * FRAME_BYTES, answer.getJSONObject("result").getInt("video_bytes"));
        // Sent, the recording is deleted.
        assertEquals(0, recordings().length);
    }

    @Test
    public void cancelStopsTheRecordingAndSendsNothing() throws Exception {
        startSession();
        push(0);
        push(0);
        // Two frames are recorded before the cancel. The frame pushed after it is not, which gives
        // 32 + 2 * 115200 = 230432 bytes.
        detector.cancel();
        push(0);
        File[] files = recordings();
        assertEquals(1, files.length);
        assertEquals(32 + 2 * FRAME_BYTES, files[0].length());
        assertTrue(server.getAiRequests("face-actlive-v2").isEmpty());
    }

    @Test
    public void commitWithoutFramesGivesTimeoutAndSendsNothing() throws Exception {
        startSession();
        AtomicReference<QNFaceActionLive> result = new AtomicReference<>();
        detector.commit(result::set);
        QNFaceActionLive live = await(result, false, 0);
        // A commit with no recorded frames ends with 1001, the same code a frame job gets when no
        // frame arrives.
        assertEquals(1001, live.errorCode);
        assertTrue(server.getAiRequests("face-actlive-v2").isEmpty());
    }
}
