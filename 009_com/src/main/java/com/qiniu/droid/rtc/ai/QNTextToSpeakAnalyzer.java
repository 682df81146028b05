package com.qiniu.droid.rtc.ai;

import com.qiniu.droid.rtc.ai.core.QNTextToSpeakAnalyzerImpl;
import com.qiniu.droid.rtc.ai.tts.QNTTSParam;
import com.qiniu.droid.rtc.ai.tts.QNTextToSpeak;

public class QNTextToSpeakAnalyzer {

    /**
     * Sends param.content to the speech service; the result (the audio's URL) or the error goes
     * to callback.
     */
    public static void run(QNTTSParam param, QNTextToSpeakCallback callback) {
        new QNTextToSpeakAnalyzerImpl().run(param, callback);
    }

    public interface QNTextToSpeakCallback {
        void onResult(QNTextToSpeak textToSpeak);
    }
}
