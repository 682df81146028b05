package com.qiniu.droid.rtclocalrecord

/**
 * 屏幕帧 RGBA -> NV21
 *
 * Holds the latest screen frame (RGBA_8888 rows as an image reader gives them: pixelStride bytes a
 * pixel, each row followed by rowPadding bytes) until rgba2NV21 takes it. A frame added before the
 * last one was taken replaces it.
 */
class RGBAConsumerBuffer {
    private var rgba: ByteArray? = null
    private var width = 0
    private var height = 0
    private var pixelStride = 0
    private var rowStride = 0

    /**
     * Copies the frame, so the capture may reuse its buffer. A frame whose data is shorter than
     * its rows, or with pixels of fewer than 4 bytes, is dropped.
     */
    @Synchronized
    fun addRgbQueen(data: ByteArray, width: Int, height: Int, pixelStride: Int, rowPadding: Int) {
        val stride = width * pixelStride + rowPadding
        if (width <= 0 || height <= 0 || pixelStride < 4 || rowPadding < 0 ||
            data.size < stride * (height - 1) + width * pixelStride
        ) {
            return
        }
        val size = stride * (height - 1) + width * pixelStride
        val copy = rgba?.takeIf { it.size == size } ?: ByteArray(size)
        System.arraycopy(data, 0, copy, 0, size)
        rgba = copy
        this.width = width
        this.height = height
        this.pixelStride = pixelStride
        this.rowStride = stride
    }

    /**
     * Takes the held frame and returns it as NV21 (BT.601, video range): the Y plane, then V and U
     * interleaved for each 2x2 block, taken from its top-left pixel. Null when no frame is held.
     */
    @Synchronized
    fun rgba2NV21(): ByteArray? {
        val src = rgba ?: return null
        rgba = null
        val chromaWidth = (width + 1) / 2
        val chromaHeight = (height + 1) / 2
        val nv21 = ByteArray(width * height + chromaWidth * chromaHeight * 2)
        var uv = width * height
        for (y in 0 until height) {
            val row = y * rowStride
            for (x in 0 until width) {
                val p = row + x * pixelStride
                val r = src[p].toInt() and 0xFF
                val g = src[p + 1].toInt() and 0xFF
                val b = src[p + 2].toInt() and 0xFF
                nv21[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                if (y % 2 == 0 && x % 2 == 0) {
                    nv21[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                    nv21[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                }
            }
        }
        return nv21
    }
}
