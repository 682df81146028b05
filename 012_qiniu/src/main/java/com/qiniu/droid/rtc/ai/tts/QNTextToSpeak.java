/*
 * Gson maps a speech response onto this class. The JSON keys code and msg fill errorCode and
 * errorMsg, and result carries the audioUrl.
 */
package com.qiniu.droid.rtc.ai.tts;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QNTextToSpeak implements Serializable {

    public static class Result implements Serializable {
        public String audioUrl;
    }

    @SerializedName("code")
    public int errorCode;

    @SerializedName("msg")
    public String errorMsg;

    public String requestID;

    public Result result;
}
