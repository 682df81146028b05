/*
 * Packages a log file as a one-element JSON array for upload and builds the upload URL from a
 * token fetched over HTTP. A lazily created shared instance holds one TokenHolder, whose token is
 * requested again on every getUploadUrl call.
 */
package com.qiniu.droid.rtc.qos;

import com.qiniu.droid.rtc.util.HttpRequest;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PandoraManager {
    /**
     * Creates the instance on first call and returns the same object after that, with no locking
     * around the null check.
     */
    public static PandoraManager getInstance() {
        if (instance == null) {
            instance = new PandoraManager();
        }
        return instance;
    }

    private static PandoraManager instance = null;
    private final String TAG = "PandoraManager";

    protected PandoraManager() {
    }

    /**
     * Returns null when both deviceInfo and the file contribute nothing, otherwise a JSON array
     * string holding one object.
     */
    public String readLogAsJson(File file, String deviceInfo) {
        StringBuilder raw = new StringBuilder();
        if (deviceInfo != null) {
            raw.append(deviceInfo);
        }
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            // Each line gets its terminator back, so a two-line file yields "a\nb\n" after any
            // deviceInfo prefix.
            for (String line; (line = br.readLine()) != null; ) {
                raw.append(line + "\n");
            }
            br.close();
        } catch (IOException e) {
            Logger.d(TAG, "Error on reading file");
        }
        if (raw.toString().length() == 0) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        JSONObject item = new JSONObject();
        JsonUtils.put(item, "origin", file.getName());
        JsonUtils.put(item, "raw", raw.toString());
        // lastModified returns 0 when the file does not exist, so a failed read can still produce
        // an entry with timestamp 0.
        JsonUtils.put(item, "timestamp", file.lastModified());
        jsonArray.put(item);
        return jsonArray.toString();
    }

    public String getUploadUrl() {
        return "https://logs.example/api/v1/data?host=rtc_sdk_log" +
                "&sourcetype=json&repo=rtc_sdk_log&token=" + tokenHolder.getToken();
    }

    private TokenHolder tokenHolder = new TokenHolder();

    private class TokenHolder {
        String token;
        long lastFetchTime = System.currentTimeMillis();
        final long tokenValidityMs = 1200000; // token expire interval, 20 min

        String getToken() {
            // Fetches anew on every call rather than checking lastFetchTime against
            // tokenValidityMs.
            fetchToken();
            return token;
        }

        private void fetchToken() {
            HttpRequest httpService = new HttpRequest("GET",
                    "https://api.example/shortvideo/log/token", null);
            try {
                String rawResponse = httpService.send(false);
                // A null response leaves the previous token in place, which is still null before
                // any successful fetch.
                if (rawResponse != null) {
                    JSONObject responseJson = new JSONObject(rawResponse);
                    // optString yields an empty string when the key is missing, so the URL then
                    // ends in "token=".
                    token = responseJson.optString("token");
                    lastFetchTime = System.currentTimeMillis();
                }
            } catch (JSONException e) {
                Logger.d(TAG, "GET token error:" + e.toString());
            }
        }
    }
}
