/*
 * Registers small media files and an AVC decoder with Robolectric. It also shadows MediaCodec and
 * MediaExtractor, so a read by ShortVideoReaderCore runs end to end in a JVM test. setUp must run
 * before reading. The decoder saves the SurfaceTexture behind its output surface when configured,
 * and the rendering shadow signals that texture for each rendered buffer. read and readAndCancel
 * start a read and block until its last event, returning the listener's events as strings.
 */
package com.qiniu.pili.droid.shortvideo;

import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.qiniu.pili.droid.shortvideo.core.ShortVideoReaderCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Small media files for Robolectric's MediaExtractor and MediaCodec, and a listener that records a read. */
public final class VideoFixture {
    public static final String VIDEO = "/sdcard/clip.mp4";      // 3 frames, 320x240, rotated 90
    public static final String FIVE_FRAMES = "/sdcard/five.mp4"; // 640x360, rotated 270
    public static final String AUDIO_ONLY = "/sdcard/song.m4a";
    public static final String MISSING = "/sdcard/missing.mp4";
    /**
     * This is the event line for one frame of VIDEO, in the format Recorder.onDrawFrame writes.
     */
    public static final String FRAME = "frame 320x240 rotation 90 at 0ns";
    /**
     * Bytes per sample, which is also the size of the decoder's input and output buffers. Each
     * track's data is SAMPLE times its frame count: 3 for VIDEO, 5 for FIVE_FRAMES and 1 for the
     * audio.
     */
    private static final int SAMPLE = 64;
    /**
     * It is written when the decoder is configured and read when a buffer is rendered, which may
     * be on different threads, so it is volatile. It holds one texture at a time, so only one
     * decode at a time reaches its surface.
     */
    private static volatile SurfaceTexture screen; // the SurfaceTexture behind the decoder's surface

    public static void setUp() {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setInteger(MediaFormat.KEY_ROTATION, 90);
        ShadowMediaExtractor.addTrack(toDataSource(VIDEO), video, new byte[3 * SAMPLE]);
        MediaFormat large = MediaFormat.createVideoFormat("video/avc", 640, 360);
        large.setInteger(MediaFormat.KEY_ROTATION, 270);
        ShadowMediaExtractor.addTrack(toDataSource(FIVE_FRAMES), large, new byte[5 * SAMPLE]);
        ShadowMediaExtractor.addTrack(toDataSource(AUDIO_ONLY),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[SAMPLE]);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(SAMPLE, SAMPLE,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // The Surface the reader passes in is backed by a SurfaceTexture, which is
                        // saved so that rendered frames can be signalled to it.
                        screen = ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Decoding copies the sample unchanged. The reader looks only at the frame
                        // signals, not at the pixels.
                        out.put(in);
                    }
                }));
    }

    /** Robolectric's MediaCodec, except that a rendered frame reaches the surface's SurfaceTexture. */
    @Implements(MediaCodec.class)
    public static class ShadowRenderingCodec extends ShadowMediaCodec {
        @Implementation
        @Override
        protected void releaseOutputBuffer(int index, boolean render) {
            super.releaseOutputBuffer(index, render);
            if (render) {
                // SurfaceTexture's static postEventFromNative is the hook the platform uses when a
                // frame is ready. Calling it makes the texture's frame-available listener run as
                // if a real frame had been drawn.
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, new WeakReference<>(screen)));
            }
        }
    }

    /** Robolectric's MediaExtractor, except that a path with no track fails to open, as a missing file does. */
    @Implements(MediaExtractor.class)
    public static class ShadowFileExtractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            // super runs first, so the track count is known. A count of zero means the path was
            // never registered in setUp.
            super.setDataSource(path);
            if (getTrackCount() == 0) {
                VideoFixture.<RuntimeException>sneakyThrow(new IOException("no such file: " + path));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /** Reads the file and returns what the listener was told. */
    public static List<String> read(ShortVideoReaderCore reader, String path) throws InterruptedException {
        // Each read gets a new Recorder, so events from an earlier read can never mix in.
        Recorder recorder = new Recorder();
        reader.startRead(path, recorder);
        return recorder.await();
    }

    /** Reads the file, canceling at its given frame, and returns what the listener was told. */
    public static List<String> readAndCancel(ShortVideoReaderCore reader, String path, int frame)
            throws InterruptedException {
        // drawn counts the frame events. cancelRead is called from inside the frame callback that
        // reaches the given frame, after that frame has been recorded.
        Recorder recorder = new Recorder() {
            private int drawn;

            @Override
            public void onDrawFrame(int texture, int width, int height, int rotation, long ts, float[] matrix) {
                super.onDrawFrame(texture, width, height, rotation, ts, matrix);
                if (++drawn == frame) {
                    reader.cancelRead();
                }
            }
        };
        reader.startRead(path, recorder);
        return recorder.await();
    }

    private static class Recorder implements PLVideoReadListener {
        /**
         * The reader calls the listener from its own threads while await polls on the test thread,
         * so a blocking queue passes the events between them.
         */
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onDrawFrame(int texture, int width, int height, int rotation, long timestampNs, float[] matrix) {
            events.add("frame " + width + "x" + height + " rotation " + rotation + " at " + timestampNs + "ns");
        }

        @Override
        public void onFinish() {
            events.add("finish");
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }

        @Override
        public void onError(int code) {
            events.add("error " + code);
        }

        /** The read's events up to its finish, cancel or error (or 5 s without any). */
        List<String> await() throws InterruptedException {
            List<String> got = new ArrayList<>();
            String event;
            // The 5 s limit applies to each event, not to the whole read. An empty list means that
            // nothing arrived for 5 s.
            while ((event = events.poll(5, TimeUnit.SECONDS)) != null) {
                got.add(event);
                // An error event reads "error <code>", so a prefix match catches every code.
                if (event.equals("finish") || event.equals("cancel") || event.startsWith("error")) {
                    break;
                }
            }
            return got;
        }
    }
}
