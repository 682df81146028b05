package com.qiniu.droid.rtc.ai.core

import com.google.gson.JsonObject
import com.qiniu.droid.rtc.ai.QNTextToSpeakAnalyzer
import com.qiniu.droid.rtc.ai.core.http.HttpClient
import com.qiniu.droid.rtc.ai.core.util.backGround
import com.qiniu.droid.rtc.ai.core.util.getCode
import com.qiniu.droid.rtc.ai.tts.QNTTSParam
import com.qiniu.droid.rtc.ai.tts.QNTextToSpeak

internal class QNTextToSpeakAnalyzerImpl {
    private val ttsHost = "https://api.example/dora-sdk/api/voice-tts-v2"

    fun run(
        textToSpeakParam: QNTTSParam,
        callback: QNTextToSpeakAnalyzer.QNTextToSpeakCallback?
    ) {
        backGround {
            doWork {
                val jsonObject = JsonObject().apply {
                    addProperty("volume", textToSpeakParam.volume)
                    addProperty("speed", textToSpeakParam.speed)
                    addProperty("content", textToSpeakParam.content)
                    addProperty("spkid", textToSpeakParam.spkID)
                    addProperty("audioType", textToSpeakParam.audioType)
                }
                val ret =
                    HttpClient.post(ttsHost, jsonObject.toDoraReqModel().toString(), QNTextToSpeak::class.java)
                // The request id sits on the outer reply, so it is copied onto the inner response
                // before the callback sees it.
                ret.response.requestID = ret.request_id
                callback?.onResult(ret.response)
            }
            catchError {
                callback?.onResult(
                    QNTextToSpeak().apply {
                        errorCode = it.getCode()
                        errorMsg = it.message
                    }
                )
            }
        }
    }
}
