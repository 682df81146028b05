package com.qiniu.droid.rtc.ai.faceDetect;

/**
 * The frame is sent as a JPEG of at most captureWidth x captureHeight; the other fields go to the
 * service as they are.
 */
public class QNFaceDetectParam {
    public int captureWidth = 240;
    public int captureHeight = 320;
    public int captureQuality = 90;
    public String livenessControl = "NONE";
    public String faceField = "";
    public int maxFaceNum = 1;
    public int faceSortType = 0;
    public int displayCorpImage = 0;
}
