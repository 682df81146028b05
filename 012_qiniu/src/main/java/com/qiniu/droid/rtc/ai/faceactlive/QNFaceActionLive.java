package com.qiniu.droid.rtc.ai.faceactlive;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * errorCode 0 is success, the recording having been judged.
 */
public class QNFaceActionLive implements Serializable {
    @SerializedName("error_code")
    public int errorCode;

    @SerializedName("error_msg")
    public String errorMsg;

    public String requestID;
}
