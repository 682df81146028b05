/*
 * Gson maps a text-recognition response onto this class. The JSON keys code and message fill
 * errorCode and errorMsg, and data holds one entry per recognized text item with its box and
 * score.
 */
package com.qiniu.droid.rtc.ai.ocr;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class OCRDetect implements Serializable {
    @SerializedName("code")
    public int errorCode;

    @SerializedName("message")
    public String errorMsg;

    public String requestID;

    public List<Data> data;

    public static class Data implements Serializable {
        public List<List<Double>> bbox;
        public double score;
        public String text;
        public int line;
    }
}
