/*
 * Process-wide singleton holding device-specific audio and video switches: values loaded from
 * SharedPreferences at init, refreshed by a background GET to the config server, and combined with
 * built-in lists of device model strings. init has to run before startFetch does anything, since
 * fetchRtcConfig returns early without a context. getOpenH264Mode and getResolutionAlignment read
 * the RtcConfig singleton, not the fields this class fetches.
 */
package com.qiniu.droid.rtc.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.qiniu.droid.rtc.processing.ServerConfig;
import com.qiniu.droid.rtc.util.RtcConfig;
import com.qiniu.droid.rtc.util.SystemUtils;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RTCConfigHelper {
    private static String logTag = "RTCConfigHelper";

    private static String prefsName = "com.qiniu.droid.rtc.config";
    private static String audioSampleRateKey = "audioSampleRate";
    private static String resolutionAlignmentKey = "resolutionAlignmentForMediaCodec";
    private static String softAecKey = "webrtcSoftAec";
    private static String openH264ModeKey = "openH264Mode";

    /**
     * Values compared against by PeerConnectionFactoryUtils when choosing codec factories and
     * quality mode.
     */
    public static final int OPEN_H264_DISABLED = 0;
    public static final int OPEN_H264_QUALITY_MODE = 2;

    private static RTCConfigHelper instance = null;

    private Context appContext;
    private SharedPreferences prefs;
    private int audioSampleRate;
    private int resolutionAlignment;
    private boolean softAecEnabled;
    private int openH264Mode = OPEN_H264_DISABLED;

    /**
     * Milliseconds of the last fetch whose JSON parsed; 0 means no fetch has succeeded yet.
     */
    private long lastFetchTime;
    private boolean fetching = false;
    private boolean initialized = false;

    private String modelOverride;

    public static synchronized RTCConfigHelper getInstance() {
        if (instance == null) {
            instance = new RTCConfigHelper();
        }
        return instance;
    }

    public void init(Context context) {
        // Later calls are ignored, even with another context.
        if (initialized) {
            return;
        }
        initialized = true;
        Logger.info(logTag, "init()");
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        loadPrefs();
    }

    private void loadPrefs() {
        // -1 stands for no stored value; with -1 is16kSampleRate is false.
        audioSampleRate = prefs.getInt(audioSampleRateKey, -1);
        resolutionAlignment = prefs.getInt(resolutionAlignmentKey, -1);
        softAecEnabled = prefs.getBoolean(softAecKey, false);
    }

    private void savePrefs() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(audioSampleRateKey, audioSampleRate);
        editor.putInt(resolutionAlignmentKey, resolutionAlignment);
        editor.putBoolean(softAecKey, softAecEnabled);
        editor.putInt(openH264ModeKey, openH264Mode);
        editor.apply();
    }

    public void startFetch() {
        if (fetching) {
            return;
        }

        // Throttles to one fetch per 5000 ms: after a success at t=1000, a call at 4000 is skipped
        // (3000 ≤ 5000) and one at 7000 runs; a failed fetch leaves lastFetchTime as it was, so
        // the next call tries again at once.
        if (lastFetchTime == 0 || System.currentTimeMillis() - lastFetchTime > 5000) {
            // Call fetchRtcConfig
            ConfigFetchTask task = new ConfigFetchTask();
            new Thread(task).start();
        }
    }

    /**
     * WebRTC AEC is needed for the listed models and for 16k sample rate
     */
    public boolean needsWebrtcAec() {
        // True for a listed model or when the fetched sample rate is exactly 16000.
        return hardwareAecModels.contains(getModel()) || is16kSampleRate();
    }

    public boolean is16kSampleRate() {
        return audioSampleRate == 16000;
    }

    /**
     * Software AEC for the listed models or when enabled by the fetched config
     */
    public boolean useSoftAec() {
        return softAecModels.contains(getModel()) || softAecEnabled;
    }

    /**
     * The mode the program's config fetch (RtcConfig) got.
     */
    public int getOpenH264Mode() {
        return RtcConfig.getInstance().openH264Mode;
    }

    /**
     * Returns 32 when RtcConfig gives 32 and 16 otherwise, never any other value.
     */
    public int getResolutionAlignment() {
        if (RtcConfig.getResolutionAlignment() == 32) {
            Logger.debug(logTag, "Resolution Alignment : 32");
            return 32;
        }
        return 16;
    }

    private void setFetching(boolean value) {
        fetching = value;
    }

    private String getModel() {
        // A non-empty modelOverride replaces Build.MODEL both in the model-list checks and in the
        // config query.
        return TextUtils.isEmpty(modelOverride) ? Build.MODEL : modelOverride;
    }

    private void fetchRtcConfig() {
        Logger.info(logTag, "fetchRtcConfigToken()");
        if (appContext == null) {
            return;
        }

        String baseUrl = ServerConfig.getServerUrl(appContext);
        String path = "/v3/config/android";

        // Produces baseUrl +
        // "/v3/config/android?osVersion=…&brand=…&model=…&sdkVersion=…&packageName=…", with each
        // value URL-encoded by appendQueryParameter.
        Uri.Builder builder = Uri.parse(baseUrl + path).buildUpon();
        builder.appendQueryParameter("osVersion", Build.VERSION.RELEASE)
                .appendQueryParameter("brand", Build.BRAND)
                .appendQueryParameter("model", getModel())
                .appendQueryParameter("sdkVersion", "4.0.1-beta.7")
                .appendQueryParameter("packageName", SystemUtils.getPackageName(appContext));
        Uri uri = builder.build();

        String url = uri.toString();
        if (!TextUtils.isEmpty(modelOverride)) {
            Logger.info(logTag, "fetchRtcConfigToken, " + url);
        }

        HttpRequest request = new HttpRequest("GET", url, null);

        // send returns null on any failure, and the request's error message explains why.
        String response = request.send(false);
        if (response == null) {
            String error = request.getErrorMessage();
            Logger.warn(logTag, "fetchRtcConfigToken error, " + error);
            return;
        }
        Logger.info(logTag, "fetchRtcConfigToken success, " + response);

        try {
            JSONObject json = new JSONObject(response);
            // Only the JSONObject constructor can throw here, so either every field is updated or
            // none is; a key missing from the response resets its field to the default rather than
            // keeping the older value.
            audioSampleRate = json.optInt(audioSampleRateKey, -1);
            resolutionAlignment = json.optInt(resolutionAlignmentKey, -1);
            softAecEnabled = json.optBoolean("enableSoftAec", false);
            openH264Mode = json.optInt("enableOpenH264", OPEN_H264_DISABLED);

            lastFetchTime = System.currentTimeMillis();
            savePrefs();
        } catch (JSONException e) {
            Logger.warn(logTag, "fetchRtcConfigToken error, " + e.getMessage());
        }
    }

    /**
     * Matched with List.contains, so a model string must equal Build.MODEL (or the override)
     * exactly, case included.
     */
    public static final List<String> hardwareAecModels = Arrays.asList(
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

    public static final List<String> softAecModels = Arrays.asList(
            "V1913A",
            "ANE-AL00");

    public static final Map<String, Integer> resolutionAlignmentByModel = new HashMap<String, Integer>() {{
        put("SCH-I959", 16);
        put("DUK-AL20", 32);
        put("STF-AL00", 32);
    }};

    /**
     * Runs on its own thread; while fetching is true, further startFetch calls return at once.
     */
    private static class ConfigFetchTask implements Runnable {
        @Override
        public void run() {
            getInstance().setFetching(true);
            getInstance().fetchRtcConfig();
            getInstance().setFetching(false);
        }
    }
}
