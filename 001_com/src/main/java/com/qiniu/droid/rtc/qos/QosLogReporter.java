/*
 * Builds a one-element JSON array from a log file's text, with an optional prefix, and keeps one
 * lazily created shared instance that owns a cache for a token fetched over HTTP. The cache
 * records the token and the time of the last successful fetch next to a 20-minute window, but the
 * token changes only when refresh is called.
 */
package com.qiniu.droid.rtc.qos;

import com.qiniu.droid.rtc.util.HttpRequest;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.util.RtcLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * QosLogReporter:读取日志文件，并获取日志上传 token
 */
public final class QosLogReporter {
    private static QosLogReporter instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static QosLogReporter getInstance() {
        if (null == instance) {
            instance = new QosLogReporter();
        }
        return instance;
    }


    public TokenCache tokenCache;

    protected QosLogReporter() {
        tokenCache = new TokenCache();
    }

    /**
     * The result is extraLog followed by each file line plus a newline, with no separator after
     * extraLog: extraLog "a" and lines "b","c" give raw "ab\nc\n". A read failure is logged and
     * the text read so far is still used. Null is returned only when that combined text is empty.
     */
    public static String toLogJson(File file, String extraLog) {
        StringBuilder raw = new StringBuilder();

        if (extraLog != null) {
            raw.append(extraLog);
        }

        try {
            String tempString;
            BufferedReader reader = new BufferedReader(new FileReader(file));
            while ((tempString = reader.readLine()) != null) {
                raw.append(tempString + "\n");
            }
            reader.close();

        } catch (IOException e) {
            RtcLog.error("Error on reading file");
        }

        if (raw.toString().length() == 0) return  null;

        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();

        JsonUtils.jsonPut(object, "origin", file.getName());
        JsonUtils.jsonPut(object, "raw", raw.toString());
        // lastModified gives milliseconds since the epoch, so the timestamp shows when the file
        // was last written, not when it was read.
        JsonUtils.jsonPut(object, "timestamp", file.lastModified());

        array.put(object);

        return array.toString();
    }

    public final class TokenCache {
        public String token;

        /**
         * 20*60*1000 = 1,200,000 ms, i.e. 20 minutes.
         */
        final long expireMillis = 20*60*1000;
        long lastFetchTime = System.currentTimeMillis();
        /**
         * The GET request is sent and waited on. On a non-null response the token becomes the JSON
         * "token" field, which is an empty string if the field is absent, and lastFetchTime moves
         * to now. On a null response or unparsable JSON, both the old token and the old time are
         * kept.
         */
        public void refresh() {
            HttpRequest request = new HttpRequest("GET", "https://logs.example/shortvideo/log/token", null);
            try {
                String response = request.send(false);
                if (response != null) {
                    token = new JSONObject(response).optString("token");
                    lastFetchTime = System.currentTimeMillis();
                }
            } catch (JSONException e) {
                RtcLog.error("GET token error:" + e.toString());
            }
        }
    }
}
