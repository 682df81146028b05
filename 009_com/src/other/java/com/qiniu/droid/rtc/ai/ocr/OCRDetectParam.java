/*
 * Options for OCR text detection; the only option is whether the video is mirrored, which defaults
 * to false.
 */
package com.qiniu.droid.rtc.ai.ocr;

public class OCRDetectParam {
    //视频是否被镜像
    public Boolean isMirror = false;
}
