/*
 * Turns a WebRTC video frame into a JPEG, either decoded to a Bitmap in memory or written to a
 * file on a new thread. Both paths go through the private convertFrame, which gets an I420 buffer,
 * rotates it upright into a direct buffer, reorders it to NV21 with I420toNV21 and compresses it
 * with YuvImage at quality 100. saveFrame reports its outcome through FrameSavedCallback, posted
 * to the main looper.
 */
package com.qiniu.droid.rtc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

public class QNUtil {

    private static final String TAG = "QNUtil";

    public interface FrameSavedCallback {
        void onSaveSuccess();

        void onSaveError(String error);
    }

    /**
     * The whole JPEG is buffered in memory before decoding; BitmapFactory returns null if the
     * bytes cannot be decoded, and the success log is written before decoding.
     */
    public static Bitmap convertFrame(VideoFrame videoFrame) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        convertFrame(videoFrame, os);
        byte[] bytes = os.toByteArray();
        Logger.info(TAG, "convert frame to Bitmap success.");
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static void saveFrame(VideoFrame videoFrame, String filePath, FrameSavedCallback callback) {
        // Binding the Handler to the main looper makes the callbacks run on the main thread
        // whatever thread calls saveFrame.
        Handler handler = new Handler(Looper.getMainLooper());
        // The frame is read on the new thread after this method returns, so it must stay valid
        // until the callback fires.
        new Thread(() -> {
            File file = new File(filePath);
            Logger.info(TAG, "save frame picture path: " + file.getAbsolutePath());
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                convertFrame(videoFrame, fileOutputStream);
                fileOutputStream.close();
                Logger.info(TAG, "save frame picture success: " + file.getAbsolutePath());
                handler.post(() -> callback.onSaveSuccess());
            } catch (FileNotFoundException e) {
                Logger.error(TAG, "save frame picture error: " + e.getMessage());
                handler.post(() -> callback.onSaveError(e.getMessage()));
            } catch (IOException e) {
                Logger.error(TAG, "save frame picture error: " + e.getMessage());
                handler.post(() -> callback.onSaveError(e.getMessage()));
            }
        }).start();
    }

    private static void convertFrame(VideoFrame videoFrame, OutputStream outputStream) {
        // Rotated dimensions are used because the output image is upright, e.g. a 640x480 frame
        // with rotation 90 gives 480x640.
        int width = videoFrame.getRotatedWidth();
        int height = videoFrame.getRotatedHeight();

        VideoFrame.I420Buffer i420Buffer;
        boolean needReleaseBuffer = false;
        // A buffer produced by toI420 is a new reference owned here and is released after
        // rotation; a buffer that is already I420 belongs to the frame and is left alone.
        if (videoFrame.getBuffer() instanceof VideoFrame.I420Buffer) {
            i420Buffer = (VideoFrame.I420Buffer) videoFrame.getBuffer();
        } else {
            i420Buffer = videoFrame.getBuffer().toI420();
            needReleaseBuffer = true;
        }

        // I420 is a full Y plane plus U and V planes of a quarter size each, e.g. 480x640 gives
        // 307200 + 2 * 76800 = 460800 bytes.
        int rotatedSize = width * height * 3 / 2;
        ByteBuffer i420ByteBuffer = ByteBuffer.allocateDirect(rotatedSize);
        // Source size is the unrotated buffer width and height; the rotated Y, U and V planes are
        // written one after another into the direct buffer.
        YuvHelper.I420Rotate(
                i420Buffer.getDataY(), i420Buffer.getStrideY(),
                i420Buffer.getDataU(), i420Buffer.getStrideU(),
                i420Buffer.getDataV(), i420Buffer.getStrideV(),
                i420ByteBuffer, i420Buffer.getWidth(), i420Buffer.getHeight(),
                videoFrame.getRotation()
        );
        if (needReleaseBuffer) {
            i420Buffer.release();
        }
        // Moves the position back to zero so get copies from the start of the buffer.
        i420ByteBuffer.rewind();
        // A direct buffer may have no accessible array (it has none on a JVM): copy its bytes out.
        byte[] i420Bytes = new byte[rotatedSize];
        i420ByteBuffer.get(i420Bytes);

        byte[] nv21Bytes = new byte[rotatedSize];
        I420toNV21(i420Bytes, nv21Bytes, width, height);

        // YuvImage accepts NV21 but not I420, which is why the planes were reordered; null strides
        // mean rows are tightly packed at width.
        YuvImage yuvImage = new YuvImage(nv21Bytes, ImageFormat.NV21, width, height, null);
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, outputStream);
    }

    /**
     * Y is copied unchanged, then the U plane (starting at frameSize) and V plane (starting a
     * quarter further) are interleaved as V,U pairs. For 4x2: frameSize 8, quarter 2, so output
     * bytes 8 to 11 become V0,U0,V1,U1 taken from input 10,8,11,9.
     */
    private static void I420toNV21(byte[] i420B, byte[] nv21B, int width, int height) {
        nv21B = (nv21B == null) ? new byte[i420B.length] : nv21B;
        int frameSize = width * height;
        int qFrameSize = frameSize / 4;
        int uEnd = frameSize + qFrameSize;
        // Y
        System.arraycopy(i420B, 0, nv21B, 0, frameSize);
        // VU interleaved
        int nv21Index = frameSize;
        int u = frameSize;
        int v = uEnd;
        while (u < uEnd) {
            nv21B[nv21Index] = i420B[v];
            nv21B[nv21Index + 1] = i420B[u];
            u++;
            v++;
            nv21Index += 2;
        }
    }

}
