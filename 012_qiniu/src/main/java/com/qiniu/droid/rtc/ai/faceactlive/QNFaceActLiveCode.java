package com.qiniu.droid.rtc.ai.faceactlive;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * errorCode 0 is success; requestID is the session to record for; result.faceActions are the
 * actions to perform, in order (result.code as the service sent them).
 */
public class QNFaceActLiveCode implements Serializable {
    @SerializedName("error_code")
    public int errorCode;

    @SerializedName("error_msg")
    public String errorMsg;

    public String requestID;

    public Result result;

    public static class Result implements Serializable {
        public List<Object> code;
        public List<QNFaceActAction> faceActions;
    }
}
