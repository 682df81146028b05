package com.qiniu.droid.rtc.ai.faceDetect;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * errorCode 0 is success; result holds the faces found.
 */
public class QNFaceDetect implements Serializable {
    @SerializedName("error_code")
    public int errorCode;

    @SerializedName("error_msg")
    public String errorMsg;

    public String requestID;

    public Result result;

    public static class Result implements Serializable {
        @SerializedName("face_num")
        public int faceNum;

        @SerializedName("face_list")
        public List<Face> faceList;
    }

    public static class Face implements Serializable {
        @SerializedName("face_token")
        public String faceToken;

        public Location location;

        @SerializedName("face_probability")
        public double faceProbability;
    }

    public static class Location implements Serializable {
        public double left;
        public double top;
        public double width;
        public double height;
        public int rotation;
    }
}
