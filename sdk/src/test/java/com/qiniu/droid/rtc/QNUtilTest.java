/*
 * Tests QNUtil's snapshot path: convertFrame turns a WebRTC I420 frame into a bitmap, and
 * saveFrame writes a JPEG file and reports through FrameSavedCallback. The YuvImage shadow
 * intercepts the JPEG step and records the crop rectangle and NV21 bytes handed to it, which the
 * layout test then inspects. Asynchronous saves are polled by sleeping and draining the main
 * looper, where the callback is delivered.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QNUtilTest.ShadowRecordingYuvImage.class)
public class QNUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Keeps what QNUtil hands to the JPEG encoder (the legacy graphics mode encodes nothing). */
    @Implements(YuvImage.class)
    public static class ShadowRecordingYuvImage {
        /**
         * Static so a test can read them after convertFrame returns; each compress call overwrites
         * them, so a test sees only the latest encode.
         */
        static Rect rect;
        static byte[] nv21;

        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
            rect = rectangle;
            nv21 = real.getYuvData();
            return true;
        }
    }

    /** A 4x2 frame turned by 90 degrees; U is 10, 11 and V is 20, 21. */
    private static VideoFrame frame() {
        // 4x2 gives 8 Y bytes and 2x1 chroma planes of 2 bytes each; only chroma is set, so that
        // the interleave order can be seen.
        JavaI420Buffer buffer = JavaI420Buffer.allocate(4, 2);
        buffer.getDataU().put(0, (byte) 10).put(1, (byte) 11);
        buffer.getDataV().put(0, (byte) 20).put(1, (byte) 21);
        return new VideoFrame(buffer, 90, 0);
    }

    @Test
    public void convertFrameAndSaveFrameEncodeTheFrame() throws Exception {
        assertNotNull(QNUtil.convertFrame(frame()));

        File file = new File(folder.getRoot(), "snapshot.jpg");
        // A one-element array lets the anonymous callback store a result that the test thread
        // reads afterwards.
        String[] result = new String[1];
        QNUtil.saveFrame(frame(), file.getPath(), new QNUtil.FrameSavedCallback() {
            @Override
            public void onSaveSuccess() {
                result[0] = "saved";
            }

            @Override
            public void onSaveError(String error) {
                result[0] = error;
            }
        });
        // The file is written on a worker thread; the callback comes on the main thread.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            // Polls at most 200 times 10 ms, about 2 s; draining the main looper each round
            // delivers the callback that the worker posted.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("saved", result[0]);
        assertTrue(file.exists());
    }

    @Test
    public void wholeRotatedFrameIsEncodedAsNv21() {
        // The bitmap is not needed: the shadow has already captured what QNUtil passed to the
        // encoder.
        QNUtil.convertFrame(frame());
        // The rotated frame is 2x4, and all of it is encoded.
        assertEquals(new Rect(0, 0, 2, 4), ShadowRecordingYuvImage.rect);
        // After the 8 Y bytes, chroma is interleaved V first.
        assertArrayEquals(new byte[]{20, 10, 21, 11}, Arrays.copyOfRange(ShadowRecordingYuvImage.nv21, 8, 12));
    }

    @Test
    public void saveFrameIntoMissingFolderReportsError() throws Exception {
        // The parent folder is never created, so opening the file fails.
        String path = new File(folder.getRoot(), "missing/snapshot.jpg").getPath();
        String[] error = new String[1];
        boolean[] saved = new boolean[1];
        QNUtil.saveFrame(frame(), path, new QNUtil.FrameSavedCallback() {
            @Override
            public void onSaveSuccess() {
                saved[0] = true;
            }

            @Override
            public void onSaveError(String message) {
                error[0] = message;
            }
        });
        for (int i = 0; i < 200 && error[0] == null && !saved[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message is also the assertion text and must name the file; the loop stops on a
        // success as well, so a wrong outcome fails here instead of waiting out the 2 s.
        assertTrue(error[0], error[0] != null && error[0].contains("snapshot.jpg"));
    }
}
