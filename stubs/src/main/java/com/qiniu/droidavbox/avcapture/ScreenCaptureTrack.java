/*
 * Stands in for the recorder box's screen capture track (com.qiniu.droidavbox, the maker's
 * capture, encode and mux library, which can't be had here). The library captures the screen
 * through a MediaProjection that the user grants from the activity; here permission is granted at
 * once and the screen is a plain image. Once started, the track gives a frame of width x height
 * RGBA pixels (rows padded to 64 bytes, as an image reader pads them) every FRAME_INTERVAL_MS on
 * the main thread, to its frame calls and to the packer it is attached to.
 */
package com.qiniu.droidavbox.avcapture;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class ScreenCaptureTrack extends Track {
    public static final long FRAME_INTERVAL_MS = 50;
    /** The plain image's colour, R G B A. */
    private static final byte[] IMAGE_RGBA = {(byte) 0xE0, (byte) 0x40, (byte) 0x20, (byte) 0xFF};

    private static final List<ScreenCaptureTrack> running = new CopyOnWriteArrayList<>();

    public interface ScreenCaptureServiceCallBack {
        void onSuccess();

        void onError(int code, String msg);
    }

    private final int width;
    private final int height;
    private final List<FrameCall<VideoFrame>> innerFrameCalls = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameTask = this::captureFrame;
    private volatile boolean started;
    private volatile Function0<Unit> interruptCall;
    private byte[] image;
    private int rowPadding;

    ScreenCaptureTrack(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * What the system does when the user ends the screen projection or the capture service dies:
     * every running capture stops and tells its interrupt call. Nothing in the library calls it.
     */
    public static void endProjection() {
        for (ScreenCaptureTrack track : running) {
            track.stop();
            Function0<Unit> call = track.interruptCall;
            if (call != null) {
                call.invoke();
            }
        }
    }

    public boolean isStart() {
        return started;
    }

    public List<FrameCall<VideoFrame>> getInnerFrameCalls() {
        return innerFrameCalls;
    }

    public void setInterruptCall(Function0<Unit> interruptCall) {
        this.interruptCall = interruptCall;
    }

    /**
     * Capture begins on the next turn of the main thread; then callBack hears onSuccess.
     */
    public void start(Activity activity, ScreenCaptureServiceCallBack callBack) {
        handler.post(() -> {
            if (!started) {
                started = true;
                running.add(this);
                handler.postDelayed(frameTask, FRAME_INTERVAL_MS);
            }
            callBack.onSuccess();
        });
    }

    public void stop() {
        started = false;
        running.remove(this);
        handler.removeCallbacks(frameTask);
    }

    private void captureFrame() {
        if (!started) {
            return;
        }
        if (image == null) {
            int rowBytes = width * 4;
            int rowStride = (rowBytes + 63) / 64 * 64;
            rowPadding = rowStride - rowBytes;
            image = new byte[rowStride * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    System.arraycopy(IMAGE_RGBA, 0, image, y * rowStride + x * 4, 4);
                }
            }
        }
        VideoFrame frame = new VideoFrame(width, height, 0,
                new VideoFrame.ImgBuffer(ByteBuffer.wrap(Arrays.copyOf(image, image.length)), 4, rowPadding));
        for (FrameCall<VideoFrame> call : innerFrameCalls) {
            call.onFrame(frame);
        }
        deliver(frame);
        handler.postDelayed(frameTask, FRAME_INTERVAL_MS);
    }
}
