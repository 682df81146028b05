package com.qiniu.droid.rtc.ai.authoritativeFace;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * errorCode 0 is success; result.score is how well the face matches the ID's photo, 0 to 100.
 */
public class QNAuthoritativeFace implements Serializable {
    @SerializedName("error_code")
    public int errorCode;

    @SerializedName("error_msg")
    public String errorMsg;

    public String requestID;

    public Result result;

    public static class Result implements Serializable {
        public double score;
    }
}
