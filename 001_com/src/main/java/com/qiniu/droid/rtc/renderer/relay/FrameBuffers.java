/*
 * A plain holder that the converter reads and replaces; nothing here allocates, checks sizes or
 * synchronizes access.
 */
package com.qiniu.droid.rtc.renderer.relay;

import java.nio.ByteBuffer;

/**
 * Buffers reused across frames when a frame is turned into NV21: the unrotated I420 copy (direct,
 * as the YUV helper writes it), the NV21 result and the byte array handed to the listener.
 */
public final class FrameBuffers {
    public ByteBuffer i420ByteBuffer;
    public ByteBuffer nv21ByteBuffer;
    public byte[] nv21Data;
}
