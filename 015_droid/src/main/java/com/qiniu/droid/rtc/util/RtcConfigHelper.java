/*
 * Keeps per-device media workarounds: hard-coded model lists plus three values (audio sample rate,
 * resolution alignment, soft AEC flag) fetched from a config server and cached in
 * SharedPreferences. init must be called first. It sets the application context and preferences,
 * loads the cache, and starts a background fetch only if no response was ever saved. A fetch runs
 * on a new thread through FetchConfigTask, which raises and clears the fetching flag around
 * fetchRtcConfig. A parsed response overwrites the fields and persists them, and the query methods
 * combine the model lists with these values.
 */
package com.qiniu.droid.rtc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.qiniu.droid.rtc.processing.ServerConfig;
import com.qiniu.droid.rtc.support.HttpRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

public class RtcConfigHelper {
    private static String tag = "RTCConfigHelper";
    /**
     * Models checked by isAudioWorkaroundDevice. They are matched exactly against Build.MODEL or
     * the override, so case and spacing must match.
     */
    public static final List<String> alignedModels = Arrays.asList(
            "MI 8",
            "MI 5s",
            "MI 5s Plus",
            "Nexus 6P",
            "OE106",
            "OPPO R9s",
            "vivo X7",
            "BAH-W09",
            "oi118 V18 Pro",
            "vivo X9s Plus",
            "MI 5X",
            "LLD-AL00",
            "PCRM00",
            "S3",
            "MI CC 9 Meitu Edition",
            "OPPO R9s Plus",
            "HWI-AL00",
            "vivo X21i A",
            "vivo x9puls",
            "SM-G9750",
            "SHT-W09",
            "MI NOTE PRO",
            "vivo X20A",
            "BND-AL10",
            "V1913A",
            "MI PAD 4 PLUS",
            "MI PAD 4",
            "vivo X7Plus",
            "ANE-AL00",
            "vivoY7s",
            "LYA-AL00",
            "V1818CA",
            "Mi Note 3",
            "LLD-AL10",
            "V1901A",
            "vivo X6S A");

    /**
     * Models checked by isSoftAecDevice, in addition to the fetched flag.
     */
    public static final List<String> softAecModels = Arrays.asList(
            "V1913A",
            "ANE-AL00");

    public static final Map<String, Integer> sampleRateOverrides = new HashMap<String, Integer>() {{
        put("SCH-I959", 16);
        put("DUK-AL20", 32);
        put("STF-AL00", 32);
    }};

    private static RtcConfigHelper instance = null;

    /**
     * Lazily creates the shared instance; synchronized so that concurrent first calls get the same
     * object.
     */
    public static synchronized RtcConfigHelper getInstance() {
        if (instance == null) {
            instance = new RtcConfigHelper();
        }
        return instance;
    }

    private String modelOverride;
    private boolean fetching = false;
    private boolean initialized = false;
    /**
     * Set only when a response parses, so failed requests do not start the throttle window; 0
     * means no successful fetch yet.
     */
    private long lastFetchTime;

    private int audioSampleRate;
    private int resolutionAlignment;
    private boolean softAecEnabled;


    private SharedPreferences prefs;
    private static String prefsName = "com.qiniu.droid.rtc.config";
    private static String keyAudioSampleRate = "audioSampleRate";
    private static String keyResolutionAlignment = "resolutionAlignmentForMediaCodec";
    private static String keySoftAec = "webrtcSoftAec";
    private static String keyPreKeyFetchDone = "preKeyFetchConfigDoneWhenInit";
    private Context appContext;

    public void init(Context context) {
        // Repeated calls return here, so a context passed later is ignored.
        if (initialized) {
            return;
        }
        initialized = true;
        Logging.d(tag, "init()");
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        loadSettings();
        if (!isPreKeyFetchDone()) {
            fetchConfigAsync();
        }
    }

    private void loadSettings() {
        // -1 marks a value never received; a sample rate of -1 makes is16kSampleRate false.
        audioSampleRate = prefs.getInt(keyAudioSampleRate, -1);
        resolutionAlignment = prefs.getInt(keyResolutionAlignment, -1);
        softAecEnabled = prefs.getBoolean(keySoftAec, false);
    }

    private boolean isPreKeyFetchDone() {
        return prefs.getBoolean(keyPreKeyFetchDone, false);
    }

    private void saveSettings() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(keyAudioSampleRate, audioSampleRate);
        editor.putInt(keyResolutionAlignment, resolutionAlignment);
        editor.putBoolean(keySoftAec, softAecEnabled);
        // Set after any parsed response. From then on init loads the cache and never fetches.
        editor.putBoolean(keyPreKeyFetchDone, true);
        editor.apply();
    }

    public void fetchConfigAsync() {
        if (fetching) {
            return;
        }
        final long fetchInEveryInMillis = 5000;
        // Throttles to one fetch per 5000 ms after a success. Example: a successful fetch at t=0
        // blocks calls until t=5001 ms; failed fetches leave lastFetchTime unchanged and so do not
        // throttle.
        if (lastFetchTime == 0 || System.currentTimeMillis() - lastFetchTime > fetchInEveryInMillis) {
            new Thread(new FetchConfigTask()).start();
        }
    }

    public boolean isAudioWorkaroundDevice() {
        // True when the model is listed or the fetched sample rate is exactly 16000; with an unset
        // rate (-1) only the list counts.
        return alignedModels.contains(getModel()) || is16kSampleRate();
    }

    public boolean is16kSampleRate() {
        return audioSampleRate == 16000;
    }

    public boolean isSoftAecDevice() {
        return softAecModels.contains(getModel()) || softAecEnabled;
    }

    public int getResolutionAlignment() {
        // Ignores the fetched resolutionAlignment field and reads RtcConfig instead: it returns 32
        // only when RtcConfig reports 32, and 16 for any other value.
        if (RtcConfig.getResolutionAlignment() == 32) {
            Logging.i(tag, "Resolution Alignment : 32");
            return 32;
        }
        return 16;
    }

    private void setFetching(boolean fetching) {
        this.fetching = fetching;
    }

    private String getModel() {
        // Falls back to Build.MODEL when the override is null or empty.
        return TextUtils.isEmpty(modelOverride) ? Build.MODEL : modelOverride;
    }

    private void fetchRtcConfig() {
        Logging.d(tag, "fetchRtcConfigToken()");
        // Does nothing until init has set appContext.
        if (appContext == null) {
            return;
        }
        // Builds a GET URL on the server base with OS version, brand, model, SDK version and
        // package name as query parameters.
        Uri.Builder builder = Uri.parse(ServerConfig.getServerUrl(appContext) + "/v3/config/android").buildUpon()
                .appendQueryParameter("osVersion", Build.VERSION.RELEASE)
                .appendQueryParameter("brand", Build.BRAND)
                .appendQueryParameter("model", getModel())
                .appendQueryParameter("sdkVersion", "2.5.0")
                .appendQueryParameter("packageName", SystemUtils.getPackageName(appContext));

        String strUri = builder.build().toString();
        // The full URL is logged only when a model override is in effect.
        if (!TextUtils.isEmpty(modelOverride)) {
            Logging.d(tag, "fetchRtcConfigToken, " + strUri);
        }

        HttpRequest client = new HttpRequest("GET", strUri, null);
        String strResult = client.send(false);
        // A null result means the request failed; the cached values stay as they were and nothing
        // is saved.
        if (strResult == null) {
            Logging.w(tag, "fetchRtcConfigToken error, " + client.getErrorMessage());
            return;
        }

        Logging.d(tag, "fetchRtcConfigToken success, " + strResult);
        try {
            JSONObject data = new JSONObject(strResult);
            // Keys missing from the response fall back to -1, -1 and false, replacing previously
            // cached values rather than keeping them.
            audioSampleRate = data.optInt("audioSampleRate", -1);
            resolutionAlignment = data.optInt("resolutionAlignmentForMediaCodec", -1);
            softAecEnabled = data.optBoolean("enableSoftAec", false);
            lastFetchTime = System.currentTimeMillis();
            saveSettings();
        } catch (JSONException e) {
            Logging.w(tag, "fetchRtcConfigToken error, " + e.getMessage());
        }
    }

    /**
     * Always acts on the singleton from getInstance, not on the object whose fetchConfigAsync
     * started it.
     */
    private static class FetchConfigTask implements Runnable {
        @Override
        public void run() {
            // The flag is raised on the worker thread and cleared once fetchRtcConfig returns,
            // whether the request succeeded or not.
            RtcConfigHelper.getInstance().setFetching(true);
            RtcConfigHelper.getInstance().fetchRtcConfig();
            RtcConfigHelper.getInstance().setFetching(false);
        }
    }

}
