/*
 * Shared setup for the AI tests. For each test, ServerRule provides a local server, setUp
 * initializes QNRTC, creates a custom video track and initializes the AI manager with "ai-token",
 * and tearDown deinitializes QNRTC. Helpers build and push NV21 frames, wait for a job's callback
 * by stepping Robolectric's paused main looper, write a face JPEG, and open an action-liveness
 * session. Subclasses must call these helpers within a test, after setUp has set server and track.
 */
package com.qiniu.droid.rtc.ai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNRTC;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.ServerRule;
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveCode;
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveCodeParam;
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveParam;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program (QNRTC.init, a custom video track) and the AI plug-in against the local
 * server; feeds the track NV21 frames the test makes while it waits for a callback.
 */
abstract class AiTestBase {
    /**
     * Frame size in pixels. Tests derive byte counts from it, for example W * H * 3 / 2 = 115200
     * bytes per NV21 frame.
     */
    static final int W = 320;
    static final int H = 240;

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp from the rule's server, so it is null before setUp.
     */
    LocalServer server;
    QNCustomVideoTrack track;

    @Rule
    public final ServerRule serverRule = new ServerRule();

    @Before
    public void setUp() throws Exception {
        server = serverRule.server;
        QNRTC.init(context, new QNRTCSetting(), device -> { });
        track = QNRTC.createCustomVideoTrack();
        // FrameJobsTest expects this token to arrive as the Authorization header of AI requests.
        QNRtcAISdkManager.init(context, "ai-token");
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    /** An NV21 frame: luma rising left to right, flat chroma. */
    static byte[] nv21(int w, int h) {
        // NV21 is a full Y plane followed by interleaved chroma at a quarter of its size: 320x240
        // gives 76800 + 38400 = 115200 bytes.
        byte[] b = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            // Every row repeats the same gradient: column x gets x * 255 / w, for example 127 at x
            // = 160 and 254 at x = 319 when w is 320.
            b[i] = (byte) (i % w * 255 / w);
        }
        // Chroma 128 is neutral, so the frame carries no color.
        java.util.Arrays.fill(b, w * h, b.length, (byte) 128);
        return b;
    }

    void push(int rotation) {
        QNVideoFrame frame = new QNVideoFrame();
        frame.buffer = nv21(W, H);
        frame.width = W;
        frame.height = H;
        frame.rotation = rotation;
        // Each pushed frame gets a fresh timestamp.
        frame.timestampNs = System.nanoTime();
        track.pushVideoFrame(frame);
    }

    /**
     * Runs the main looper, 10 ms of its clock a step, pushing a frame each step when feed is set,
     * until result is set.
     */
    <T> T await(AtomicReference<T> result, boolean feed, int rotation) throws InterruptedException {
        // At most 1000 steps of 10 ms, which is 10 s of looper time, before the test fails.
        for (int i = 0; i < 1000; i++) {
            if (feed) {
                push(rotation);
            }
            // Advances the main looper's clock and runs the tasks that fall due, including a job's
            // frame timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (result.get() != null) {
                return result.get();
            }
            // The real pause gives threads outside the looper time to finish, such as the HTTP
            // exchange with the server.
            Thread.sleep(5);
        }
        fail("no callback");
        // Never reached, because fail throws.
        return null;
    }

    <T> T await(AtomicReference<T> result) throws InterruptedException {
        // The default feeds upright frames, which jobs on the track need before they can finish.
        return await(result, true, 0);
    }

    /** A 240x180 face JPEG, as a file and as a URL the server serves. */
    Uri[] faceImages() throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 240x180 image encoded as JPEG; tests compare by size only.
        ImageIO.write(new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
        File file = new File(context.getCacheDir(), "face.jpg");
        Files.write(file.toPath(), jpeg.toByteArray());
        // Index 0 is the cache file and index 1 is the URL the server registered for the same
        // bytes.
        return new Uri[] {Uri.fromFile(file), Uri.parse(server.registerFile("face.jpg", jpeg.toByteArray(), "image/jpeg"))};
    }

    /** Asks the service for two action codes, then has the detector record the track for that session. */
    QNFaceActLiveCode startSession(QNFaceActionLiveDetector detector) throws InterruptedException {
        QNFaceActLiveCodeParam codeParam = new QNFaceActLiveCodeParam();
        // Setting minimum and maximum to 2 asks for exactly two actions, which FaceActionLiveTest
        // asserts.
        codeParam.min_code_length = 2;
        codeParam.max_code_length = 2;
        AtomicReference<QNFaceActLiveCode> codes = new AtomicReference<>();
        detector.getRequestCode(codeParam, codes::set);
        QNFaceActLiveCode code = await(codes, false, 0);
        QNFaceActLiveParam session = new QNFaceActLiveParam();
        // The session is tied to the code request by its request ID.
        session.sessionID = code.requestID;
        // Recording of the track begins here, so only frames pushed after this call are recorded.
        detector.start(track, session);
        return code;
    }
}
