/*
 * Drives the custom audio and video tracks by pushing frames in and logging what their frame
 * listeners receive into heard, one string per call, so a test compares the whole sequence. The
 * audio listener also reads the first 16-bit sample, which shows resampling and channel mixing.
 * The video listener logs type, size, rotation, timestamp, byte count and first byte. pcm builds
 * the 10 ms audio inputs, and each test initializes and deinitializes the SDK.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.model.QNTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomTracksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final QNAudioFrameListener audioListener = (buffer, size, bits, rate, channels) ->
            heard.add(size + " bytes " + bits + " bit " + rate + " Hz " + channels + " ch, first sample "
                    + buffer.order(ByteOrder.nativeOrder()).getShort(0));
    private final QNVideoFrameListener videoListener = new QNVideoFrameListener() {
        @Override
        public void onYUVFrameAvailable(byte[] data, QNVideoFrameType type, int width, int height, int rotation, long timestampNs) {
            heard.add(type + " " + width + "x" + height + " rotation " + rotation + " at " + timestampNs
                    + ", " + data.length + " bytes, first " + data[0]);
        }

        @Override
        public int onTextureFrameAvailable(int textureId, QNVideoFrameType type, int width, int height, int rotation,
                                           long timestampNs, float[] transformMatrix) {
            heard.add("texture " + textureId);
            // Returning the incoming id leaves the texture as it was pushed.
            return textureId;
        }
    };

    @Before
    public void setUp() {
        QNRTC.init(context, new QNRTCSetting(), device -> { });
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void pushedAudioOfAnotherRateAndChannelCountIsResampledToTheInputFormat() {
        QNCustomAudioTrack track = QNRTC.createCustomAudioTrack();
        track.setAudioFrameListener(audioListener);

        // 10 ms of 48 kHz stereo, left 1000 and right 3000, becomes 10 ms of 16 kHz mono.
        track.pushAudioFrame(pcm(48000, 2, 1000, 3000));
        // The input is 480 frames of 4 bytes; 10 ms of 16 kHz mono is 160 samples of 2 bytes, so
        // 320 bytes, and averaging left 1000 with right 3000 gives 2000.
        assertEquals("[320 bytes 16 bit 16000 Hz 1 ch, first sample 2000]", heard.toString());
    }

    @Test
    public void pushedAudioInTheInputFormatGoesOutAsItIs() {
        // The input format is set to 44100 Hz, stereo, 16-bit, so a frame already in it passes
        // unconverted: 441 frames * 2 channels * 2 bytes = 1764, first sample the left 1234.
        QNCustomAudioTrack track = QNRTC.createCustomAudioTrack(new QNCustomAudioTrackConfig("pcm")
                .setAudioQuality(new QNAudioQuality(44100, 2, 16, 64)));
        track.setAudioFrameListener(audioListener);

        track.pushAudioFrame(pcm(44100, 2, 1234, -1234));
        assertEquals("[1764 bytes 16 bit 44100 Hz 2 ch, first sample 1234]", heard.toString());
    }

    @Test
    public void pushedNv21AndTextureFramesReachTheFrameListenerWithSizeAndRotation() {
        QNCustomVideoTrack track = QNRTC.createCustomVideoTrack();
        track.setVideoFrameListener(videoListener);

        QNVideoFrame nv21 = new QNVideoFrame();
        // NV21 needs 1.5 bytes per pixel: 640 * 480 * 3 / 2 = 460800.
        nv21.buffer = new byte[640 * 480 * 3 / 2];
        nv21.buffer[0] = 100;
        nv21.width = 640;
        nv21.height = 480;
        nv21.rotation = 90;
        nv21.timestampNs = 1234;
        track.pushVideoFrame(nv21);

        QNVideoFrame texture = new QNVideoFrame();
        texture.texture = QNTexture.create(7, QNTexture.TextureType.RGB, new Matrix(), new Handler(Looper.getMainLooper()));
        texture.width = 320;
        texture.height = 240;
        texture.rotation = 180;
        texture.timestampNs = 5678;
        track.pushVideoFrame(texture);

        // Texture frames reach the listener as NV21; without GL the texture reads back black.
        assertEquals("[YUV_NV21 640x480 rotation 90 at 1234, 460800 bytes, first 100, "
                + "YUV_NV21 320x240 rotation 180 at 5678, 115200 bytes, first 16]", heard.toString());
    }

    @Test
    public void aFrameWithoutDataIsDropped() {
        QNCustomVideoTrack track = QNRTC.createCustomVideoTrack();
        track.setVideoFrameListener(videoListener);
        QNVideoFrame empty = new QNVideoFrame();
        empty.width = 640;
        empty.height = 480;
        // Neither buffer nor texture is set, so the frame is dropped with no callback despite its
        // width and height.
        track.pushVideoFrame(empty);
        assertEquals(0, heard.size());
    }

    /** 10 ms of 16-bit PCM; on two channels the left and right samples, on one the left. */
    private static QNAudioFrame pcm(int rate, int channels, int left, int right) {
        // rate / 100 frames make 10 ms, e.g. 48000 gives 480 frames.
        int frames = rate / 100;
        ByteBuffer data = ByteBuffer.allocateDirect(frames * channels * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < frames; i++) {
            data.putShort((short) left);
            // With one channel only the left value is written per frame, so right is ignored.
            if (channels == 2) {
                data.putShort((short) right);
            }
        }
        return new QNAudioFrame(data, data.capacity(), 16, rate, channels);
    }
}
