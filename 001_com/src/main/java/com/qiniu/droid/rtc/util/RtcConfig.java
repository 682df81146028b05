/*
 * Holds per-device media settings fetched from a config server, as a lazily created singleton.
 * startFetch stores the context and preferences, then a FetchTask thread calls fetchRtcConfig,
 * which sends a GET through HttpRequest with OS, brand, model, SDK version and package name,
 * parses the JSON reply into the public fields and writes them to SharedPreferences.
 * getResolutionAlignment and isAudioSampleRateSupported combine the fetched values with built-in
 * defaults and model lists.
 */
package com.qiniu.droid.rtc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RtcConfig {
    //RtcConfig单例
    private static RtcConfig instance = null;
    //Log TAG
    private static String logTag = "RTCConfigHelper";
    //获取config整体package
    public static String configPackage = "com.qiniu.droid.rtc.config";
    //AudioSampleRate字段名称
    public static String audioSampleRateKey = "audioSampleRate";
    //ResolutionAlignment字段名称
    public static String resolutionAlignmentKey = "resolutionAlignmentForMediaCodec";
    //webrtcSoftAec字段名称
    public static String webrtcSoftAecKey = "webrtcSoftAec";
    //openH264Mode字段名称
    private static String openH264ModeKey = "openH264Mode";
    //支持当前音频采样的机型
    public static final List<String> supportedModels = Arrays.asList("MI 8", "MI 5s", "MI 5s Plus",
            "Nexus 6P", "OE106", "OPPO R9s", "vivo X7", "BAH-W09",
            "oi118 V18 Pro", "vivo X9s Plus", "MI 5X", "LLD-AL00",
            "PCRM00", "S3", "MI CC 9 Meitu Edition", "OPPO R9s Plus",
            "HWI-AL00", "vivo X21i A", "vivo x9puls", "SM-G9750", "SHT-W09",
            "MI NOTE PRO", "vivo X20A", "BND-AL10", "V1913A", "MI PAD 4 PLUS",
            "MI PAD 4", "vivo X7Plus", "ANE-AL00", "vivoY7s", "LYA-AL00",
            "V1818CA", "Mi Note 3", "LLD-AL10", "V1901A", "vivo X6S A");
    public static final List<String> specialModels = Arrays.asList("V1913A", "ANE-AL00");
    //机型对应的分辨率对齐值
    public static final Map<String, Integer> modelAlignments = new HashMap<String, Integer>() {
        {
            put("SCH-I959", 16);
            put("DUK-AL20", 32);
            put("STF-AL00", 32);
        }
    };

    /**
     * getInstance 单例
     */
    public static synchronized RtcConfig getInstance() {
        // synchronized makes the null check and creation atomic, so concurrent callers share one
        // instance.
        if (instance == null) {
            instance = new RtcConfig();
        }

        return instance;
    }

    public Context context;                         //上下文
    public SharedPreferences preferences;           //持久化数据
    /**
     * Stays 0 until a fetch succeeds; a reply without the key stores -1.
     */
    public int audioSampleRate;                     //音频采样率
    public int resolutionAlignment;                 //分辨率对齐方式
    public boolean softAecEnabled;                  //是否开启软件回声消除
    public int openH264Mode = 0;                    //OpenH264模式
    /**
     * Set only after a reply parses, so a failed fetch leaves it and the next startFetch tries
     * again.
     */
    public long lastFetchTime;                      //上次请求config时间
    public boolean fetching = false;                //是否正在请求config
    public boolean forceEnabled = false;
    private String modelOverride;                   //覆盖的设备型号

    private boolean isSampleRate16k() {
        return audioSampleRate == 16000;
    }

    /**
     * The fetched alignment when the config gave one; otherwise 32 for any case of "huawei" in
     * Build.MANUFACTURER, else 16.
     */
    public static int getResolutionAlignment() {
        // The -1 stored for a missing key, or 0 before any fetch, falls through to the device
        // defaults.
        if (getInstance().resolutionAlignment > 0) {
            return getInstance().resolutionAlignment;
        }
        if ("huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            int alignment = 32;
            RtcLog.info("Resolution Alignment : " + alignment);
            return alignment;
        }
        int alignment = 16;
        return alignment;
    }

    private String getModel() {
        // A non-empty modelOverride replaces Build.MODEL both in the request and in the
        // supported-model lookup.
        String model = TextUtils.isEmpty(modelOverride) ? Build.MODEL : modelOverride;
        return model;
    }

    /**
     * Keeps the context and the config preferences, then fetches the config on a background
     * thread, unless a fetch is running or the last one succeeded under 5 seconds ago.
     */
    public void startFetch(Context appContext) {
        // Each call replaces context and preferences even when no new fetch starts.
        context = appContext;
        preferences = appContext.getSharedPreferences(configPackage, Context.MODE_PRIVATE);
        // Example: last success at 1000 ms and now 6500 ms gives 5500 > 5000, so a fetch starts;
        // lastFetchTime 0 means never fetched.
        if (!fetching && (lastFetchTime == 0 || System.currentTimeMillis() - lastFetchTime > 5000)) {
            new Thread(new FetchTask((byte) 0)).start();
        }
    }

    /**
     * Http Get请求Task
     */
    public static final class FetchTask implements Runnable {
        private FetchTask() {
        }

        public FetchTask(byte tag) {
            this();
        }

        @Override
        public final void run() {
            RtcConfig rtcConfigHelper = RtcConfig.getInstance();
            // While true, startFetch starts no other thread; it is cleared after fetchRtcConfig
            // returns normally, success or not.
            rtcConfigHelper.fetching = true;
            //请求config主流程
            RtcConfig.getInstance().fetchRtcConfig();
            RtcConfig.getInstance().fetching = false;
        }
    }

    /**
     * 获取RtcConfig
     */
    private final void fetchRtcConfig() {
        RtcLog.debug("fetchRtcConfigToken()");
        // context and preferences come from startFetch, so a fetch before it does nothing.
        if (context == null) {
            return;
        }
        // The URI builder encodes each query value, so spaces and reserved characters in model
        // names are escaped.
        Uri uri = Uri.parse(getBaseUrl() + "/v3/config/" + "android")
                .buildUpon()
                .appendQueryParameter("osVersion", android.os.Build.VERSION.RELEASE)
                .appendQueryParameter("brand", Build.BRAND)
                .appendQueryParameter("model", getModel())
                .appendQueryParameter("sdkVersion", "5.0.0")
                .appendQueryParameter("packageName", SystemUtils.getPackageName(context))
                .build();
        String url = uri.toString();

        if (!TextUtils.isEmpty(this.modelOverride)) {
            RtcLog.debug("fetchRtcConfigToken, " + url);
        }
        HttpRequest req = new HttpRequest("GET", url, null);
        String ret = req.send(false);
        if (ret == null) {
            RtcLog.warn("fetchRtcConfigToken error, " + req.errorMessage);
        } else {
            RtcLog.debug("fetchRtcConfigToken success, " + ret);
            try {
                JSONObject rtcConfig = new JSONObject(ret);
                // optInt falls back to -1 when the key is missing or not a number, and
                // getResolutionAlignment treats any value not above 0 as unset.
                this.audioSampleRate = rtcConfig.optInt(audioSampleRateKey, -1);
                this.resolutionAlignment = rtcConfig.optInt(resolutionAlignmentKey, -1);
                // JSON keys differ from preference keys: enableSoftAec is stored as webrtcSoftAec
                // and enableOpenH264 as openH264Mode.
                this.softAecEnabled = rtcConfig.optBoolean("enableSoftAec", false);
                this.openH264Mode = rtcConfig.optInt("enableOpenH264", 0);
                this.lastFetchTime = System.currentTimeMillis();
                SharedPreferences.Editor editor = this.preferences.edit();
                editor.putInt(audioSampleRateKey, this.audioSampleRate);
                editor.putInt(resolutionAlignmentKey, this.resolutionAlignment);
                editor.putBoolean(webrtcSoftAecKey, this.softAecEnabled);
                editor.putInt(openH264ModeKey, this.openH264Mode);
                // apply writes the preferences asynchronously, so the fetch thread does not wait
                // on disk.
                editor.apply();
            } catch (JSONException e) {
                RtcLog.warn("fetchRtcConfigToken error, " + e.getMessage());
            }
        }
    }

    /**
     * 获取请求Config Url
     *
     * @return
     */
    private String getBaseUrl() {
        if (this.context != null) {
            SharedPreferences sp = this.context.getSharedPreferences("com.qiniu.rtn.testing", Context.MODE_PRIVATE);
            // A boolean in a separate preferences file switches requests to the testing server.
            if (sp.getBoolean("QNRTCTestingEnvEnabled", false)) {
                RtcLog.warn("using testing env.");
                return "http://203.0.113.28:3002";
            }
        }
        return "https://rtc.api.example";
    }

    /**
     * 是否支持当前音频采样
     */
    public final boolean isAudioSampleRateSupported() {
        boolean isSupported = false;
        // Exact, case-sensitive match against the model list; otherwise only a fetched rate of
        // 16000 qualifies, which is false before any fetch while the rate is 0.
        if (supportedModels.contains(getModel())) {
            isSupported = true;
        } else if (isSampleRate16k()) {
            isSupported = true;
        }
        return isSupported;
    }
}
