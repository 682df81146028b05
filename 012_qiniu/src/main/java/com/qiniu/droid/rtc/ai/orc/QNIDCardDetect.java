/*
 * Gson maps an ID-card detection response onto this class. SerializedName renames the lowercase
 * and snake_case JSON keys to camelCase fields. OcrResult holds the text fields read from the
 * card, and ImageResult holds the returned images and the card's bounding box.
 */
package com.qiniu.droid.rtc.ai.orc;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class QNIDCardDetect implements Serializable {
    public static class OcrResult implements Serializable {
        public String name;
        public String gender;
        public String nation;
        public String address;
        public String idno;
        public String side;
        @SerializedName("issuedby")
        public String issuedBy;
        public String validthru;
        @SerializedName("birthdate")
        public String birthDate;
    }

    public static class ImageResult implements Serializable {
        public String portrait;
        public String idcard;
        @SerializedName("idcard_bbox")
        public List<List<Integer>> idCardBox;
    }

    @SerializedName("errorcode")
    public int errorCode;

    public String requestID;

    @SerializedName("errormsg")
    public String errorMsg;

    @SerializedName("ocr_result")
    public OcrResult ocrResult;

    /**
     * warnmsg arrives as a JSON array, so it maps to a String array rather than to a single
     * string.
     */
    @SerializedName("warnmsg")
    public String[] warnMsg;

    @SerializedName("image_result")
    public ImageResult imageResult;
}
