/*
 * Request options with defaults: not mirrored, no returned image or portrait, refSide "Any",
 * border and copy checks off, and a 240 by 320 capture at quality 90.
 */
package com.qiniu.droid.rtc.ai.orc;

public class QNIDCardDetectParam {
    public boolean isMirror = false;
    public boolean retImage = false;
    public boolean retPortrait = false;
    public String refSide = "Any";
    public boolean enableBorderCheck = false;
    public boolean enableDetectCopy = false;
    public int captureWidth = 240;
    public int captureHeight = 320;
    public int captureQuality = 90;
}
