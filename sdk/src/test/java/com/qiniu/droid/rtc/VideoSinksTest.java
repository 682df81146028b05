/*
 * Checks three sinks that pass frames to a target only while enabled, a dispatcher's per-frame
 * callbacks and its one-time first-frame notice, and a forwarder that hands NV21 bytes to a
 * listener. Every test shares one 4x2 frame with rotation 0 and timestamp 7, and one target that
 * appends to the received list. Counts therefore add up across all the sinks a test uses: the
 * first test expects 1, then 2, then 4.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.qiniu.droid.rtc.renderer.nv21.VideoFrameForwarder;
import com.qiniu.droid.rtc.renderer.sink.GatedVideoSink;
import com.qiniu.droid.rtc.renderer.video.SwitchableVideoSink;
import com.qiniu.droid.rtc.renderer.video.VideoSinkDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

@RunWith(RobolectricTestRunner.class)
public class VideoSinksTest {
    /**
     * A 4x2 I420 buffer has an 8-byte Y plane and 2x1 U and V planes, which the NV21 layout
     * asserted below relies on.
     */
    private final VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(4, 2), 0, 7);
    private final List<VideoFrame> received = new ArrayList<>();
    private final VideoSink target = received::add;

    @Test
    public void sinksPassFramesOnlyWhileEnabled() {
        GatedVideoSink gated = new GatedVideoSink();
        gated.setTarget(target);
        gated.onFrame(frame);
        gated.setEnabled(false);
        gated.onFrame(frame);
        // Only the frame sent before setEnabled(false) reaches the target.
        assertEquals(1, received.size());

        SwitchableVideoSink switchable = new SwitchableVideoSink();
        switchable.setTarget(target);
        switchable.onFrame(frame);
        switchable.setEnabled(false);
        switchable.onFrame(frame);
        // The count goes from 1 to 2 because the switchable sink adds only the frame sent while it
        // was enabled.
        assertEquals(2, received.size());

        VideoSinkDispatcher dispatcher = new VideoSinkDispatcher();
        dispatcher.setTarget(target);
        dispatcher.onFrame(frame);
        dispatcher.setForwardEnabled(false);
        dispatcher.onFrame(frame);
        dispatcher.setForwardEnabled(true);
        dispatcher.onFrame(frame);
        // The dispatcher forwards the frames at its first and third calls and skips the one sent
        // while forwarding was off: 2 + 2 = 4, so turning forwarding back on resumes it.
        assertEquals(4, received.size());
    }

    @Test
    public void callbacksSeeEveryFrameAndFirstFrameIsToldOnce() {
        List<String> events = new ArrayList<>();
        VideoSinkDispatcher dispatcher = new VideoSinkDispatcher();
        dispatcher.addCallback(f -> events.add("data"));
        dispatcher.setFirstFrameListener(() -> events.add("first"));
        // With forwarding off, no frame ever reaches the target, which is why received is still 0
        // below.
        dispatcher.setForwardEnabled(false);
        // No target yet: the callback gets the frame, the first-frame notice waits.
        dispatcher.onFrame(frame);
        dispatcher.setTarget(target);
        dispatcher.onFrame(frame);
        dispatcher.onFrame(frame);
        // The first frame gives only "data". The second gives "data" and then "first", so the
        // notice follows that frame's callbacks once a target exists. The third gives only "data",
        // so the notice is not repeated.
        assertEquals(List.of("data", "data", "first", "data"), events);
        assertEquals(0, received.size());

        GatedVideoSink gated = new GatedVideoSink();
        gated.setFrameListener(ts -> events.add("rendered"));
        gated.setEnabled(false);
        gated.onFrame(frame);
        // The frame listener still fires while the sink is disabled.
        assertEquals("rendered", events.get(events.size() - 1));
    }

    @Test
    public void forwarderHandsNv21ToListenerEvenWhileDisabled() {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(4, 2);
        // Each plane's first byte is marked so that its position can be traced in the NV21 output.
        buffer.getDataY().put(0, (byte) 1);
        buffer.getDataU().put(0, (byte) 10);
        buffer.getDataV().put(0, (byte) 20);
        List<byte[]> yuv = new ArrayList<>();
        VideoFrameForwarder forwarder = new VideoFrameForwarder();
        forwarder.setFrameListener(new QNVideoFrameListener() {
            @Override
            public void onYUVFrameAvailable(byte[] data, QNVideoFrameType type, int width, int height,
                                            int rotation, long timestampNs) {
                assertEquals(QNVideoFrameType.YUV_NV21, type);
                yuv.add(data.clone());
            }

            @Override
            public int onTextureFrameAvailable(int textureId, QNVideoFrameType type, int width, int height,
                                               int rotation, long timestampNs, float[] transformMatrix) {
                return textureId;
            }
        });
        forwarder.setTarget(target);
        // Disabled, the forwarder keeps frames from the target, but the listener below still gets
        // them.
        forwarder.setEnabled(false);
        forwarder.onFrame(new VideoFrame(buffer, 0, 7));

        assertEquals(0, received.size());
        assertEquals(1, yuv.size());
        // NV21 begins with the Y plane unchanged, so the marked luma byte stays first.
        assertEquals(1, yuv.get(0)[0]);
        // Y is 8 bytes, then V before U.
        assertArrayEquals(new byte[]{20, 10}, new byte[]{yuv.get(0)[8], yuv.get(0)[9]});
    }
}
