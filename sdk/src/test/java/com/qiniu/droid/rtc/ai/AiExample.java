/*
 * Runs every AI job once against the local server and prints each result and request instead of
 * asserting. Each job reports through a callback that fills an AtomicReference, and await from
 * AiTestBase steps the main looper until it is set, pushing frames onto the shared track when the
 * job needs one. The sections run in order because they share state: the track's frame listener,
 * the single liveness detector with its recordings, and the server's request log. The
 * failing-service cases come last because they change server replies that earlier calls rely on.
 */
package com.qiniu.droid.rtc.ai;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;
import com.qiniu.droid.rtc.ai.authoritativeFace.QNAuthoritativeFace;
import com.qiniu.droid.rtc.ai.authoritativeFace.QNAuthoritativeFaceParam;
import com.qiniu.droid.rtc.ai.faceCompare.QNFaceCompare;
import com.qiniu.droid.rtc.ai.faceCompare.QNFaceCompareParam;
import com.qiniu.droid.rtc.ai.faceDetect.QNFaceDetect;
import com.qiniu.droid.rtc.ai.faceDetect.QNFaceDetectParam;
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveCode;
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActLiveCodeParam;
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActionLive;
import com.qiniu.droid.rtc.ai.ocr.OCRDetect;
import com.qiniu.droid.rtc.ai.ocr.OCRDetectParam;
import com.qiniu.droid.rtc.ai.orc.QNIDCardDetect;
import com.qiniu.droid.rtc.ai.orc.QNIDCardDetectParam;
import com.qiniu.droid.rtc.ai.tts.QNTTSParam;
import com.qiniu.droid.rtc.ai.tts.QNTextToSpeak;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The AI plug-in's jobs from its public classes, on a custom video track fed with 320x240 NV21
 * frames the example makes (AiTestBase starts QNRTC, the track and the plug-in against
 * LocalServer's AI service), printing each result and what the service got. Run:
 * mvn -B -q test -pl sdk -am -Dtest=AiExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AiExample extends AiTestBase {
    /**
     * Turns result objects into JSON for the printed lines.
     */
    private final Gson gson = new Gson();

    @Test
    public void run() throws Exception {
        AtomicReference<OCRDetect> ocr = new AtomicReference<>();
        QNOCRDetector.run(track, new OCRDetectParam(), ocr::set);
        // await(ocr) pushes an upright frame every step until the detector's callback fires, and
        // sent reads the newest "general-ocr" request.
        print("OCR: " + show(await(ocr)) + "; " + sent("general-ocr"));
        AtomicReference<QNIDCardDetect> idCard = new AtomicReference<>();
        QNIDCardDetector.run(track, new QNIDCardDetectParam(), idCard::set);
        print("ID card: " + show(await(idCard)) + "; " + sent("ocr-idcard"));
        AtomicReference<OCRDetect> late = new AtomicReference<>();
        QNOCRDetector.run(track, new OCRDetectParam(), late::set);
        // No frames are pushed, so the job ends on its frame timeout and the error result is
        // printed.
        print("OCR with no frame in time: " + show(await(late, false, 0)));

        AtomicReference<QNFaceDetect> faces = new AtomicReference<>();
        QNFaceDetector.run(track, new QNFaceDetectParam(), faces::set);
        print("face detect on frames turned 90: " + show(await(faces, true, 90)));
        // faceImages gives the same JPEG twice, as a file Uri and as a server URL, so the
        // comparison runs once for each kind of target.
        for (Uri target : faceImages()) {
            AtomicReference<QNFaceCompare> compare = new AtomicReference<>();
            QNFaceComparer.run(track, target, new QNFaceCompareParam(), new QNFaceCompareParam(), compare::set);
            print("face compare with " + target + ": " + show(await(compare)) + "; " + sent("face-compare-v2"));
        }

        // A capture takes its frame listener off the track 200 ms after it began, whoever's listener
        // the track holds by then: let the last one end before the next capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        QNAuthoritativeFaceParam person = new QNAuthoritativeFaceParam();
        person.realName = "张三";
        person.idCard = "11010519491231002X";
        AtomicReference<QNAuthoritativeFace> authoritative = new AtomicReference<>();
        QNAuthoritativeFaceComparer.run(track, person, authoritative::set);
        print("authoritative face compare: " + show(await(authoritative)) + "; " + sent("face-hdphotoauth"));

        QNFaceActionLiveDetector detector = new QNFaceActionLiveDetector();
        // One pass commits a recording and the next cancels one, both on the same detector.
        for (boolean commit : new boolean[] {true, false}) {
            print("action liveness codes: " + show(startSession(detector)));
            for (int i = 0; i < 5; i++) {
                // The frames go straight onto the track without stepping the looper; the detector
                // records them as they come.
                push(0);
            }
            if (commit) {
                AtomicReference<QNFaceActionLive> live = new AtomicReference<>();
                detector.commit(live::set);
                // get(0) is the post from the committed pass, because canceling sends nothing.
                print("5 frames recorded and committed: " + show(await(live, false, 0)) + "; the service answered "
                        + server.getAiRequests("face-actlive-v2").get(0).response);
            } else {
                detector.cancel();
                // The committed recording is deleted once it is sent, so the only mp4 left in the
                // cache is the canceled one.
                File[] kept = context.getCacheDir().listFiles((dir, name) -> name.endsWith(".mp4"));
                // The post count still includes the committed pass, so it shows that the cancel
                // added none.
                print("5 frames recorded and canceled: " + kept[0].getName() + " kept, " + kept[0].length()
                        + " bytes; posts to the service " + server.getAiRequests("face-actlive-v2").size());
            }
        }

        QNTTSParam text = new QNTTSParam();
        text.content = "你好，世界";
        AtomicReference<QNTextToSpeak> speech = new AtomicReference<>();
        QNTextToSpeakAnalyzer.run(text, speech::set);
        // Text to speech needs no video, so no frames are fed.
        QNTextToSpeak tts = await(speech, false, 0);
        // The file name is the last path segment of the audio URL, and the server looks up its
        // stored bytes by that name.
        String name = tts.result.audioUrl.substring(tts.result.audioUrl.lastIndexOf('/') + 1);
        print("text to speech: " + show(tts) + "; the server holds " + server.getFile(name).length + " bytes of audio");

        // Every AI request gets 503 until the status is reset to 200 below.
        server.setAiHttpStatus(503);
        AtomicReference<QNAuthoritativeFace> refused = new AtomicReference<>();
        QNAuthoritativeFaceComparer.run(track, person, refused::set);
        print("service answering 503: " + show(await(refused)));
        server.setAiHttpStatus(200);
        server.setAiBadJson(true);
        AtomicReference<QNFaceActLiveCode> garbled = new AtomicReference<>();
        // Requesting codes needs no frame, so only the looper is stepped.
        detector.getRequestCode(new QNFaceActLiveCodeParam(), garbled::set);
        print("service answering bad JSON: " + show(await(garbled, false, 0)));
    }

    /** The result as JSON, long strings (images) cut short. */
    private String show(Object result) {
        // A quoted string of 80 or more characters keeps its first 60 and gains "...". For
        // example, a 100-character base64 image prints as 60 characters plus "...", while a
        // 79-character string is left whole.
        return gson.toJson(result).replaceAll("\"([^\"]{60})[^\"]{20,}\"", "\"$1...\"");
    }

    /** What the service got last on that API: its Authorization header and its body, cut short. */
    private String sent(String api) {
        List<LocalServer.Received> requests = server.getAiRequests(api);
        // Earlier calls on the same API stay in the list, so taking the last one shows, for
        // example, the URL request on the second face compare.
        LocalServer.Received request = requests.get(requests.size() - 1);
        // Request bodies are cut harder, keeping 40 characters of any string of 60 or more.
        String body = request.body.replaceAll("\"([^\"]{40})[^\"]{20,}\"", "\"$1...\"");
        return "the service got Authorization " + request.header("Authorization") + " and " + body;
    }

    private static void print(String line) {
        // The prefix marks these lines among the other test output.
        System.out.println("[ai example] " + line);
    }
}
