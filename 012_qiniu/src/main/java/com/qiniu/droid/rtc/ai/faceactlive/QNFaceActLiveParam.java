package com.qiniu.droid.rtc.ai.faceactlive;

/**
 * sessionID is the requestID of getRequestCode's result; the encode fields set the recording.
 */
public class QNFaceActLiveParam {
    public String sessionID;
    public String faceField = "";
    public int encodeWidth = 480;
    public int encodeHeight = 640;
    public int encodeBitRate = 1000 * 1000;
    public int encodeFPS = 15;
}
