/*
 * Tests text to speech, and the error codes a job's callback gets when the service fails. Each
 * test starts from AiTestBase's fresh setup and server, so a changed HTTP status or bad-JSON
 * switch lasts only for that test.
 */
package com.qiniu.droid.rtc.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qiniu.droid.rtc.ai.authoritativeFace.QNAuthoritativeFace;
import com.qiniu.droid.rtc.ai.authoritativeFace.QNAuthoritativeFaceParam;
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveCode;
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveCodeParam;
import com.qiniu.droid.rtc.ai.tts.QNTTSParam;
import com.qiniu.droid.rtc.ai.tts.QNTextToSpeak;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text to speech, and what a failing service gives every job's callback. */
@RunWith(RobolectricTestRunner.class)
public class AiServiceTest extends AiTestBase {

    @Test
    public void textToSpeechGivesTheAudioUrl() throws Exception {
        QNTTSParam param = new QNTTSParam();
        param.content = "你好，世界";
        AtomicReference<QNTextToSpeak> result = new AtomicReference<>();
        QNTextToSpeakAnalyzer.run(param, result::set);
        // Text to speech uses no video frame, so await only steps the looper.
        QNTextToSpeak tts = await(result, false, 0);
        // errorMsg is the failure message, so a nonzero code shows why.
        assertEquals(tts.errorMsg, 0, tts.errorCode);
        String name = tts.result.audioUrl.substring(tts.result.audioUrl.lastIndexOf('/') + 1);
        // The audio URL points at the local server, and its last segment names a file the server
        // holds.
        assertTrue(tts.result.audioUrl.startsWith(server.getBaseUrl()));
        assertNotNull(server.getFile(name));
        JSONObject sent = new JSONObject(server.getAiRequests("voice-tts-v2").get(0).body).getJSONObject("data");
        assertEquals("你好，世界", sent.getString("content"));
    }

    @Test
    public void serviceErrorReachesTheCallbackWithItsCode() throws Exception {
        // Every AI request gets HTTP 503 from here on.
        server.setAiHttpStatus(503);
        QNAuthoritativeFaceParam param = new QNAuthoritativeFaceParam();
        param.realName = "张三";
        param.idCard = "11010519491231002X";
        AtomicReference<QNAuthoritativeFace> face = new AtomicReference<>();
        QNAuthoritativeFaceComparer.run(track, param, face::set);
        // The HTTP status itself comes back as errorCode. await pushes frames because this job
        // needs a captured frame before it can post.
        assertEquals(503, await(face).errorCode);

        // With the status back to 200, the next failure comes only from an unparsable body.
        server.setAiHttpStatus(200);
        server.setAiBadJson(true);
        AtomicReference<QNFaceActLiveCode> codes = new AtomicReference<>();
        new QNFaceActionLiveDetector().getRequestCode(new QNFaceActLiveCodeParam(), codes::set);
        // Not JSON: the parse-failure code.
        assertEquals(-1000, await(codes, false, 0).errorCode);
    }
}
