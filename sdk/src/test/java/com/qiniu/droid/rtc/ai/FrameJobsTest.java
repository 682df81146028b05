/*
 * Tests the jobs that take one frame from the video track: OCR, ID card, face detect, face compare
 * and authoritative compare. Each job is run with a callback that fills an AtomicReference, and
 * await pushes 320x240 frames until a callback fires. The assertions then check both the result
 * and the JSON request the local server received.
 */
package com.qiniu.droid.rtc.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.qiniu.droid.rtc.ai.authoritativeFace.QNAuthoritativeFace;
import com.qiniu.droid.rtc.ai.authoritativeFace.QNAuthoritativeFaceParam;
import com.qiniu.droid.rtc.ai.faceCompare.QNFaceCompare;
import com.qiniu.droid.rtc.ai.faceCompare.QNFaceCompareParam;
import com.qiniu.droid.rtc.ai.faceDetect.QNFaceDetect;
import com.qiniu.droid.rtc.ai.faceDetect.QNFaceDetectParam;
import com.qiniu.droid.rtc.ai.ocr.OCRDetect;
import com.qiniu.droid.rtc.ai.ocr.OCRDetectParam;
import com.qiniu.droid.rtc.ai.orc.QNIDCardDetect;
import com.qiniu.droid.rtc.ai.orc.QNIDCardDetectParam;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs on one frame of a video track: OCR, ID card, face detect and compare, authoritative compare. */
@RunWith(RobolectricTestRunner.class)
public class FrameJobsTest extends AiTestBase {

    @Test
    public void ocrAndIdCardSendAJpegOfOneFrame() throws Exception {
        AtomicReference<OCRDetect> ocr = new AtomicReference<>();
        QNOCRDetector.run(track, new OCRDetectParam(), ocr::set);
        // await pushes an upright frame every step until the callback fires.
        OCRDetect text = await(ocr);
        assertEquals(text.errorMsg, 0, text.errorCode);
        // The service read a JPEG of the whole frame.
        assertEquals("JPEG 320x240", text.data.get(0).text);
        // The token passed at init arrives unchanged as the Authorization header.
        assertEquals("ai-token", server.getAiRequests("general-ocr").get(0).header("Authorization"));

        AtomicReference<QNIDCardDetect> card = new AtomicReference<>();
        QNIDCardDetector.run(track, new QNIDCardDetectParam(), card::set);
        QNIDCardDetect id = await(card);
        assertEquals(id.errorMsg, 0, id.errorCode);
        assertTrue(id.requestID.length() > 0);
        // Scaled to fit the 240x320 capture size, aspect kept.
        assertEquals(Arrays.asList(240, 180), id.imageResult.idCardBox.get(2));
    }

    @Test
    public void mirroredFrameGoesAsJpegToo() throws Exception {
        OCRDetectParam param = new OCRDetectParam();
        // Mirroring keeps the size, so the service still reads a 320x240 JPEG.
        param.isMirror = true;
        AtomicReference<OCRDetect> ocr = new AtomicReference<>();
        QNOCRDetector.run(track, param, ocr::set);
        OCRDetect text = await(ocr);
        assertEquals(text.errorMsg, 0, text.errorCode);
        assertEquals("JPEG 320x240", text.data.get(0).text);
    }

    @Test
    public void noFrameInTimeGivesTimeout1001() throws Exception {
        AtomicReference<OCRDetect> ocr = new AtomicReference<>();
        QNOCRDetector.run(track, new OCRDetectParam(), ocr::set);
        OCRDetect text = await(ocr, false, 0);
        assertEquals(1001, text.errorCode);
        assertEquals("video frame timeout", text.errorMsg);
        // No request on any API reached the server.
        assertTrue(server.getAiRequests().isEmpty());
    }

    @Test
    public void faceDetectOnARotatedFrame() throws Exception {
        AtomicReference<QNFaceDetect> result = new AtomicReference<>();
        QNFaceDetector.run(track, new QNFaceDetectParam(), result::set);
        // Frames are pushed with rotation 90.
        QNFaceDetect faces = await(result, true, 90);
        assertEquals(faces.errorMsg, 0, faces.errorCode);
        assertEquals(1, faces.result.faceNum);
        // The service found its face in a 240x320 image: the 320x240 frame turned upright.
        QNFaceDetect.Location at = faces.result.faceList.get(0).location;
        // The box is centered and covers half of each side of the 240x320 image: left (240 - 120)
        // / 2 = 60, top (320 - 160) / 2 = 80.
        assertEquals(60, at.left, 0);
        assertEquals(80, at.top, 0);
        assertEquals(120, at.width, 0);
        assertEquals(160, at.height, 0);
    }

    @Test
    public void faceCompareAgainstAFileAndAnUrl() throws Exception {
        Uri[] targets = faceImages();
        // The file target is compared first and the URL second, which is the order of the recorded
        // calls below.
        for (Uri target : targets) {
            AtomicReference<QNFaceCompare> result = new AtomicReference<>();
            QNFaceComparer.run(track, target, new QNFaceCompareParam(), new QNFaceCompareParam(), result::set);
            QNFaceCompare compare = await(result);
            assertEquals(compare.errorMsg, 0, compare.errorCode);
            // Both 240x180: the stand-in service scores same-sized faces 100.
            assertEquals(100, compare.result.score, 0.01);
        }
        List<LocalServer.Received> calls = server.getAiRequests("face-compare-v2");
        JSONArray fileCall = new JSONObject(calls.get(0).body).getJSONArray("data");
        JSONArray urlCall = new JSONObject(calls.get(1).body).getJSONArray("data");
        // Entry 1 of data is the target image: the file goes as base64 and the URL is passed on as
        // is.
        assertEquals("BASE64", fileCall.getJSONObject(1).getString("image_type"));
        assertEquals("URL", urlCall.getJSONObject(1).getString("image_type"));
        assertEquals(targets[1].toString(), urlCall.getJSONObject(1).getString("image"));
    }

    @Test
    public void authoritativeFaceCompareSendsNameIdAndPhoto() throws Exception {
        QNAuthoritativeFaceParam param = new QNAuthoritativeFaceParam();
        param.realName = "张三";
        param.idCard = "11010519491231002X";
        AtomicReference<QNAuthoritativeFace> result = new AtomicReference<>();
        QNAuthoritativeFaceComparer.run(track, param, result::set);
        QNAuthoritativeFace face = await(result);
        assertEquals(face.errorMsg, 0, face.errorCode);
        // The stand-in scores by the photo's shorter side: 180 of 480 px.
        assertEquals(37.5, face.result.score, 0.01);
        JSONObject sent = new JSONObject(server.getAiRequests("face-hdphotoauth").get(0).body).getJSONObject("data");
        // The name and ID number go in the request as realname and idcard.
        assertEquals("张三", sent.getString("realname"));
        assertEquals("11010519491231002X", sent.getString("idcard"));
    }
}
