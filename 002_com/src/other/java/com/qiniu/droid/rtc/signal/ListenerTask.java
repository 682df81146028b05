/*
 * Captures a session, a JSON object and a result, and when run passes the object and the result to
 * the session's onListenerResponse. This lets the response be delivered on whatever thread runs
 * the task.
 */
package com.qiniu.droid.rtc.signal;

import com.qiniu.droid.rtc.request.Result;

import org.json.JSONObject;

final class ListenerTask implements Runnable {
    private final SignalSession session;
    private final JSONObject object;
    private final Result result;

    private ListenerTask(SignalSession session, JSONObject object, Result result) {
        this.session = session;
        this.object = object;
        this.result = result;
    }

    @Override
    public void run() {
        session.onListenerResponse(object, result);
    }

    public static Runnable create(SignalSession session, JSONObject object, Result result) {
        return new ListenerTask(session, object, result);
    }
}
