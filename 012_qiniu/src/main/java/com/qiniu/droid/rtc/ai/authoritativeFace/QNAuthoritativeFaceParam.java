package com.qiniu.droid.rtc.ai.authoritativeFace;

/**
 * The person's name and ID number, and the size and quality of the JPEG sent of the frame.
 */
public class QNAuthoritativeFaceParam {
    public String sessionID;
    public String realName;
    public String idCard;
    public int captureWidth = 240;
    public int captureHeight = 320;
    public int captureQuality = 90;
}
