package com.qiniu.droid.rtc.ai.faceCompare;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * errorCode 0 is success; result.score is the similarity of the two faces, 0 to 100.
 */
public class QNFaceCompare implements Serializable {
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
