/*
 * Capture defaults: a 240 by 320 frame at quality 90, not mirrored.
 */
package com.qiniu.droid.rtc.ai.ocr;

public class OCRDetectParam {
    public boolean isMirror = false;
    public int captureWidth = 240;
    public int captureHeight = 320;
    public int captureQuality = 90;
}
