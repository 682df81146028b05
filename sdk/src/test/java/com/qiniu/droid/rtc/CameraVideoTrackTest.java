/*
 * Exercises the camera track under Robolectric without real hardware. setUp registers two cameras,
 * initializes the SDK and attaches two sinks: a camera listener that logs capture events into
 * events, and a view whose render callback queues each shown frame's rotated size and texture id.
 * Each test feeds frames straight into the capturer's observer, obtained through Devices.camera.
 * This drives the preview, beauty, watermark, pushed-image and frame-listener paths the way a
 * running camera would. tearDown deinitializes the SDK after every test.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.track.TrackImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nativeengine.EngineTracks;
import nativeengine.ShadowJNIControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.CapturerObserver;
import org.webrtc.NV21Buffer;
import org.webrtc.Size;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

@RunWith(RobolectricTestRunner.class)
public class CameraVideoTrackTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A single ordered log shared by the camera listener, the switch callback and the frame
     * listener, so each test can compare the whole sequence at once through its toString.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * A blocking queue because pushed-image frames are rendered from the capture thread, so the
     * test has to poll with a timeout instead of reading a plain list.
     */
    private final BlockingQueue<String> rendered = new LinkedBlockingQueue<>();
    private final QNCameraEventListener cameraListener = new QNCameraEventListener() {
        @Override
        public void onCaptureStarted() {
            events.add("started");
        }

        @Override
        public void onCaptureStopped() {
            events.add("stopped");
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            events.add("error " + errorCode);
        }

        @Override
        public int[] onCameraOpened(List<Size> sizes, List<Integer> frameRates) {
            return null;
        }
    };
    private final QNCameraSwitchResultCallback switchCallback = new QNCameraSwitchResultCallback() {
        @Override
        public void onCameraSwitchDone(boolean isFrontCamera) {
            events.add(isFrontCamera ? "front" : "back");
        }

        @Override
        public void onCameraSwitchError(String errorMessage) {
            events.add("switch error " + errorMessage);
        }
    };
    private QNCameraVideoTrack track;
    private QNSurfaceView view;

    @Before
    public void setUp() {
        Devices.addCameras();
        QNRTC.init(context, new QNRTCSetting(), device -> { });
        track = QNRTC.createCameraVideoTrack();
        track.setCameraEventListener(cameraListener);
        view = new QNSurfaceView(context);
        // Each shown frame becomes "WxH texture N" using the rotated size, so a 640x480 frame at
        // 90 degrees reads 480x640; the cast assumes every rendered frame carries a texture
        // buffer.
        view.setRenderVideoCallback(frame -> rendered.add(frame.getRotatedWidth() + "x" + frame.getRotatedHeight()
                + " texture " + ((VideoFrame.TextureBuffer) frame.getBuffer()).getTextureId()));
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void captureSwitchControlsPreviewAndPlay() {
        // The stop and start give the stopped/started pair, and the two switches move from the
        // front camera to the back and back again, which is why the log ends in back, front.
        track.stopCapture();
        track.startCapture();
        track.switchCamera(switchCallback);
        track.switchCamera(switchCallback);
        assertEquals("[stopped, started, back, front]", events.toString());

        // The stand-in camera has no torch, no exposure range and no zoom ratios.
        assertFalse(track.turnLightOn());
        assertFalse(track.turnLightOff());
        track.manualFocus(0.5f, 0.5f, 720, 1280);
        track.setExposureCompensation(1);
        // Max minus min being zero means the exposure range is empty.
        assertEquals(0, track.getMaxExposureCompensation() - track.getMinExposureCompensation());
        assertEquals(0, track.getZooms().size());
        track.setZoom(1.0f);
        track.setMirror(true);

        track.play(view);
        CapturerObserver camera = Devices.camera(track);
        // A 640x480 frame rotated 90 degrees must reach the view as 480x640, so the prefix check
        // proves the rotation is applied before rendering.
        camera.onFrameCaptured(textureFrame(640, 480, 90));
        assertEquals(1, rendered.size());
        assertTrue(rendered.peek().startsWith("480x640"));

        track.setPreviewEnabled(false);
        // This frame arrives while preview is off and must not be shown, so only the frames before
        // and after it count, giving 2.
        camera.onFrameCaptured(textureFrame(640, 480, 90));
        track.setPreviewEnabled(true);
        camera.onFrameCaptured(textureFrame(640, 480, 90));
        assertEquals(2, rendered.size());
    }

    @Test
    public void beautyOnAndOffReachesTheBeautyLibrary() {
        QNBeautySetting beauty = new QNBeautySetting(0.5f, 0.8f, 0.3f);
        beauty.setEnable(true);
        track.setBeauty(beauty);
        Devices.camera(track).onFrameCaptured(textureFrame(640, 480, 0));
        // Each setBeauty is followed by a captured frame before the recorded values are read; the
        // second value, 0.8, is expected to arrive as 0.4 while 0.5 and 0.3 pass through
        // unchanged.
        assertEquals("0.5 0.4 0.3", ShadowJNIControl.beautify + " " + ShadowJNIControl.whiten + " " + ShadowJNIControl.redden);

        beauty.setEnable(false);
        track.setBeauty(beauty);
        Devices.camera(track).onFrameCaptured(textureFrame(640, 480, 0));
        // Disabling sends zero for all three values.
        assertEquals("0.0 0.0 0.0", ShadowJNIControl.beautify + " " + ShadowJNIControl.whiten + " " + ShadowJNIControl.redden);

        // A null setting turns beauty off as well.
        beauty.setEnable(true);
        track.setBeauty(beauty);
        Devices.camera(track).onFrameCaptured(textureFrame(640, 480, 0));
        // Null comes right after an enabled setting was applied, so the zeros read next can only
        // come from the null case.
        track.setBeauty(null);
        Devices.camera(track).onFrameCaptured(textureFrame(640, 480, 0));
        assertEquals("0.0 0.0 0.0", ShadowJNIControl.beautify + " " + ShadowJNIControl.whiten + " " + ShadowJNIControl.redden);
    }

    @Test
    public void watermarkIsFittedToTheFrameWhenSetAndAgainAfterClear() {
        QNVideoWaterMark wide = watermark(2000, 500);
        // The 2000x500 mark is fitted to the 1280-wide frame keeping its 4:1 shape: 500 * 1280 /
        // 2000 = 320, giving 1280x320.
        track.setWaterMark(wide);
        Devices.camera(track).onFrameCaptured(textureFrame(1280, 720, 0));
        assertEquals("1280x320", wide.getWidth() + "x" + wide.getHeight());

        // Clearing and capturing a frame in between checks that a later mark is fitted afresh
        // rather than reusing the first fit.
        track.setWaterMark(null);
        Devices.camera(track).onFrameCaptured(textureFrame(1280, 720, 0));
        QNVideoWaterMark tall = watermark(400, 1000);
        track.setWaterMark(tall);
        Devices.camera(track).onFrameCaptured(textureFrame(1280, 720, 0));
        // The 400x1000 mark is bound by height: it becomes 720 tall and 400 * 720 / 1000 = 288
        // wide.
        assertEquals("288x720", tall.getWidth() + "x" + tall.getHeight());
    }

    @Test
    public void pushedImageReplacesTheCameraUntilCleared() throws Exception {
        track.play(view);
        // One camera frame first, so the track has a last camera size (640x480) to serve the image
        // at; the queue is then cleared so only image frames count.
        Devices.camera(track).onFrameCaptured(textureFrame(640, 480, 0));
        rendered.clear();

        track.pushImage(new QNImage(context).setResourceBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        // The image is served at the camera's last size, from the capture thread, at the capture
        // frame rate (20 fps).
        String frame = null;
        // Up to 100 rounds, each advancing the main looper 50 ms and then waiting 20 ms for the
        // capture thread, about 5 s of looper time before the assertion fails.
        for (int i = 0; i < 100 && frame == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            frame = rendered.poll(20, TimeUnit.MILLISECONDS);
        }
        assertNotNull(frame);
        // The 64x48 bitmap arrives at the camera's 640x480, not at its own size.
        assertTrue(frame.startsWith("640x480"));

        track.pushImage(null);
        // Across the push and the clear, the log holds exactly one stop and one start of capture
        // and nothing else.
        assertEquals("[stopped, started]", events.toString());
        // Ten rounds let frames already queued on the capture thread drain before the queue is
        // emptied.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        rendered.clear();
        // After draining, no further frame may arrive in any round, showing the image is no longer
        // served.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertNull(rendered.poll(20, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    public void seiGoesToTheEngineUntilTheTrackIsDestroyed() {
        // The engine-side record of this track, reached through its native handle, collects every
        // SEI the track forwards.
        EngineTracks.Track engineTrack = EngineTracks.get(((TrackImpl) track).getNativeTrack());
        byte[] uuid = new byte[16];
        track.sendSEI("hello", 3);
        track.sendSEI("world", uuid, 1);
        assertEquals(2, engineTrack.sei.size());
        assertEquals("hello", engineTrack.sei.get(0).content);
        // The first call passed no uuid, so null arrives, and the repeat count 3 is kept.
        assertNull(engineTrack.sei.get(0).uuid);
        assertEquals(3, engineTrack.sei.get(0).repeatCount);
        // assertEquals on two arrays compares references, so this checks that the very array
        // passed in reaches the engine.
        assertEquals(uuid, engineTrack.sei.get(1).uuid);

        track.destroy();
        // After destroy the send is dropped and the count stays at 2.
        track.sendSEI("late", 1);
        assertEquals(2, engineTrack.sei.size());
    }

    @Test
    public void textureReturnedByTheFrameListenerIsWhatThePreviewShows() {
        track.play(view);
        track.setVideoFrameListener(new QNVideoFrameListener() {
            @Override
            public void onYUVFrameAvailable(byte[] data, QNVideoFrameType type, int width, int height, int rotation, long timestampNs) {
                events.add("yuv " + width + "x" + height);
            }

            @Override
            public int onTextureFrameAvailable(int textureId, QNVideoFrameType type, int width, int height, int rotation,
                                               long timestampNs, float[] transformMatrix) {
                events.add("texture " + type);
                // The returned id replaces the frame's texture for preview, which is why the view
                // shows 4242 instead of the captured 11.
                return 4242;
            }
        });
        events.clear();
        CapturerObserver camera = Devices.camera(track);
        camera.onFrameCaptured(textureFrame(640, 480, 0));
        // Frames for callbacks go to the listener alone.
        camera.onFrameCaptured(new VideoFrame(new NV21Buffer(new byte[320 * 240 * 3 / 2], 320, 240, null), 0, 1, true));

        // The texture frame reaches the listener as TEXTURE_RGB and then the view; the NV21 frame
        // only reaches the listener, so rendered holds one entry.
        assertEquals("[texture TEXTURE_RGB, yuv 320x240]", events.toString());
        assertEquals("[640x480 texture 4242]", rendered.toString());
    }

    private QNVideoWaterMark watermark(int width, int height) {
        QNVideoWaterMark waterMark = new QNVideoWaterMark(context);
        waterMark.setResourceBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        return waterMark;
    }

    /** A camera texture frame, as the capturer delivers it. */
    static VideoFrame textureFrame(int width, int height, int rotation) {
        // An OES texture with id 11, an identity transform and a main-looper handler; rotation is
        // set on the VideoFrame, not on the buffer, and the timestamp is the current nanoTime.
        TextureBufferImpl buffer = new TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.OES, 11,
                new Matrix(), new Handler(Looper.getMainLooper()), new YuvConverter(), null);
        return new VideoFrame(buffer, rotation, System.nanoTime());
    }
}
