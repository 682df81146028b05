/*
 * Turns WebRTC video frames, bitmaps and JPEG frame bytes into RGB_565 bitmaps or JPEG bytes. A
 * VideoFrame passes through convertFrame, which rotates its I420 data, reorders it to NV21 and
 * writes a JPEG. The convertFrame656 overloads then decode that JPEG and shrink large images
 * toward the shared minWith and minHeight targets.
 */
package com.qiniu.droid.rtc.ai.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.qiniu.droid.rtc.ai.core.JpegVideoFrame;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

public class QNBitMapUtil {
	/**
	 * Shrink targets read on every scaling call, so changing them affects all later VideoFrame and
	 * Bitmap conversions.
	 */
	public static float minWith = 240;
	public static float minHeight = 320;

	/**
	 * Encodes the frame to JPEG via convertFrame and decodes it as RGB_565; scaling happens only
	 * when needScale is set and both sides exceed the targets.
	 */
	public static Bitmap convertFrame656(VideoFrame frame, boolean needScale) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		convertFrame(frame, baos);
		byte[] in = baos.toByteArray();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bmRaw = BitmapFactory.decodeByteArray(in, 0, in.length, options);
		if (needScale && bmRaw.getWidth() > minWith && bmRaw.getHeight() > minHeight) {
			float scaleWidth = minWith / bmRaw.getWidth();
			float scaleHeight = minHeight / bmRaw.getHeight();
			// Taking the larger ratio keeps both sides at or above the targets: 640x480 gives
			// 0.375 and 0.667, so the result is about 427x320.
			float scale = Math.max(scaleWidth, scaleHeight);
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			Bitmap newBitmap = Bitmap.createBitmap(bmRaw, 0, 0, bmRaw.getWidth(), bmRaw.getHeight(), matrix, true);
			return newBitmap;
		} else {
			return bmRaw;
		}
	}

	public static Bitmap convertFrame656(VideoFrame frame) {
		return convertFrame656(frame, true);
	}

	public static Bitmap convertFrame656(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Round-trips the bitmap through JPEG at quality 50 to get an RGB_565 copy, then applies
		// the same shrink rule with no switch to turn it off.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		byte[] in = baos.toByteArray();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bmRaw = BitmapFactory.decodeByteArray(in, 0, in.length, options);
		if (bmRaw.getWidth() > minWith && bmRaw.getHeight() > minHeight) {
			float scaleWidth = minWith / bmRaw.getWidth();
			float scaleHeight = minHeight / bmRaw.getHeight();
			float scale = Math.max(scaleWidth, scaleHeight);
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			Bitmap newBitmap = Bitmap.createBitmap(bmRaw, 0, 0, bmRaw.getWidth(), bmRaw.getHeight(), matrix, true);
			return newBitmap;
		} else {
			return bmRaw;
		}
	}

	public static Bitmap convertFrame656(JpegVideoFrame frame, int resizeW, int resizeH) {
		byte[] in = frame.getDate();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bmRaw = BitmapFactory.decodeByteArray(in, 0, in.length, options);
		if (bmRaw.getWidth() != resizeW || bmRaw.getHeight() != resizeH) {
			// scale uniformly so the image fits inside resizeW x resizeH
			float scaleWidth = (float) (resizeW * 1.0 / bmRaw.getWidth());
			float scaleHeight = (float) (resizeH * 1.0 / bmRaw.getHeight());
			// Example: 1280x720 into 640x640 gives ratios 0.5 and 0.889; the smaller one yields
			// 640x360. Smaller images are enlarged the same way.
			float scale = Math.min(scaleWidth, scaleHeight);
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			Bitmap newBitmap = Bitmap.createBitmap(bmRaw, 0, 0, bmRaw.getWidth(), bmRaw.getHeight(), matrix, true);
			return newBitmap;
		} else {
			return bmRaw;
		}
	}


	public static void convertFrame(
			VideoFrame frame, OutputStream fos) {
		// Rotated dimensions are used because I420Rotate writes the frame upright, so width and
		// height swap at 90 and 270 degrees.
		final int outputFileWidth = frame.getRotatedWidth();
		final int outputFileHeight = frame.getRotatedHeight();
		final VideoFrame.I420Buffer i420Buffer;
		boolean shouldDispose;
		// A buffer already in I420 is borrowed; any other type is converted, and only that
		// converted copy is released afterwards.
		if (frame.getBuffer() instanceof VideoFrame.I420Buffer) {
			i420Buffer = (VideoFrame.I420Buffer) frame.getBuffer();
			shouldDispose = false;
		} else {
			i420Buffer = frame.getBuffer().toI420();
			shouldDispose = true;
		}

		final ByteBuffer byteBuffer =
				ByteBuffer.allocateDirect(outputFileWidth * outputFileHeight * 3 / 2);
		YuvHelper.I420Rotate(i420Buffer.getDataY(), i420Buffer.getStrideY(), i420Buffer.getDataU(), i420Buffer.getStrideU(),
				i420Buffer.getDataV(), i420Buffer.getStrideV(), byteBuffer, i420Buffer.getWidth(), i420Buffer.getHeight(), frame.getRotation());
		if (shouldDispose) {
			i420Buffer.release();
		}
		byteBuffer.rewind();
		ByteBuffer bufferNV21 =
				ByteBuffer.allocateDirect(outputFileWidth * outputFileHeight * 3 / 2);
		// YuvImage accepts NV21 but not planar I420, so the chroma planes are interleaved before
		// compression.
		I420toNV21(byteBuffer.array(), bufferNV21.array(), outputFileWidth, outputFileHeight);
		bufferNV21.rewind();

		YuvImage yuv = new YuvImage(bufferNV21.array(), ImageFormat.NV21, outputFileWidth, outputFileHeight, null);
		// The stream is written at quality 100 but not closed, so the caller owns fos.
		yuv.compressToJpeg(new Rect(0, 0, outputFileWidth, outputFileHeight), 100, fos);
	}


	private static void I420toNV21(final byte[] vI420, byte[] dstNV21, int w, int h) {
		//创建NV21的存储空间
		if (null == dstNV21) {
			dstNV21 = new byte[vI420.length];
		}
		// Y fills the first framesize bytes, U the next M, and V the M after that, starting at N.
		int framesize = w * h;
		int M = framesize / 4;
		int N = framesize + M;
		//复制Y分量 0-framesize
		System.arraycopy(vI420, 0, dstNV21, 0, framesize);
		//进行数据格式的转换: U、V 平面交错为 VU
		for (int i = framesize, j = N, nv21_offset = framesize; i < N; i++, j++, nv21_offset += 2) {
			dstNV21[nv21_offset] = vI420[j];
			dstNV21[nv21_offset + 1] = vI420[i];
		}
	}


	/**
	 * Decodes the JPEG, draws it flipped left to right onto a blank bitmap of the same size and
	 * config, and re-encodes it at quality 100.
	 */
	public static byte[] setMirror(byte[] in) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bm = BitmapFactory.decodeByteArray(in, 0, in.length, options);
		int w = bm.getWidth();
		int h = bm.getHeight();
		Bitmap modBm = Bitmap.createBitmap(w, h, bm.getConfig());
		Canvas canvas = new Canvas(modBm);
		Paint paint = new Paint();
		Matrix matrix = new Matrix();
		matrix.setScale(-1, 1);
		// Scaling x by -1 moves the image into negative x; translating by the width shifts it back
		// onto the canvas.
		matrix.postTranslate(bm.getWidth(), 0);
		canvas.drawBitmap(bm, matrix, paint);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		modBm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] ret = baos.toByteArray();
		return ret;
	}

}
