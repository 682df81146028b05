package com.qiniu.droid.rtc.ai.faceCompare;

/**
 * For the captured frame: a JPEG of at most captureWidth x captureHeight; for a file image only
 * captureQuality applies. The other fields go to the service as they are.
 */
public class QNFaceCompareParam {
    public int captureWidth = 240;
    public int captureHeight = 320;
    public int captureQuality = 90;
    public String faceType = "LIVE";
    public String livenessControl = "NONE";
    public String qualityControl = "NONE";
    public int faceSortType = 0;
    public String spoofingControl = "NONE";
}
