package com.qiniu.droid.rtc.ai;

import android.net.Uri;

import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.ai.core.QNFaceComparerImpl;
import com.qiniu.droid.rtc.ai.faceCompare.QNFaceCompare;
import com.qiniu.droid.rtc.ai.faceCompare.QNFaceCompareParam;

public class QNFaceComparer {

    /**
     * Compares the face in one frame of the video track with the face in targetImg: an http(s)
     * URL the service fetches, or a local image file. The result or the error goes to callback.
     */
    public static void run(QNTrack videoTrack, Uri targetImg, QNFaceCompareParam targetImgParam,
                           QNFaceCompareParam captureImgParam, QNFaceCompareCallback callback) {
        new QNFaceComparerImpl().run(videoTrack, targetImg,
                targetImgParam == null ? new QNFaceCompareParam() : targetImgParam,
                captureImgParam == null ? new QNFaceCompareParam() : captureImgParam, callback);
    }

    public interface QNFaceCompareCallback {
        void onResult(QNFaceCompare faceCompare);
    }
}
