/*
 * Receives the outcome of a signalling request sent through MessageProcessor: onResponse gets a
 * reply or a timeout, and onError gets a reply that arrived after its timeout.
 */
package com.qiniu.droid.rtc.signal;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public interface ResponseCallback {
    void onResponse(@NonNull Endpoint rpcId,
                    @NonNull com.qiniu.droid.rtc.common.RTCError error,
                    JSONObject response);

    void onError(@NonNull Endpoint rpcId,
                 @NonNull com.qiniu.droid.rtc.common.RTCError error,
                 JSONObject response);
}
