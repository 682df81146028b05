/*
 * Captures a handler, a JSON object and a result, and when run hands both to the handler's
 * publish. Nothing is checked or changed on the way, and instances come from create.
 */
package com.qiniu.droid.rtc.signal;

import com.qiniu.droid.rtc.request.Result;

import org.json.JSONObject;

final class PublishTask implements Runnable {
    private final SignalHandler handler;
    private final JSONObject object;
    private final Result result;

    private PublishTask(SignalHandler handler, JSONObject object, Result result) {
        this.handler = handler;
        this.object = object;
        this.result = result;
    }

    @Override
    public void run() {
        handler.publish(object, result);
    }

    public static Runnable create(SignalHandler handler, JSONObject object, Result result) {
        return new PublishTask(handler, object, result);
    }
}
