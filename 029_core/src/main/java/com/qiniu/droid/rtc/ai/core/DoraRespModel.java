package com.qiniu.droid.rtc.ai.core;

/**
 * The AI service's answer: {"request_id": ..., "response": T}, filled by Gson.
 */
public class DoraRespModel<T> {
    public String request_id;
    public T response;
}
