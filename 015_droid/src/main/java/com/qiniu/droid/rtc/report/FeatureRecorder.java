/*
 * Records which features were used as flag keys in one JSON object, saves it to a private file,
 * and uploads a saved file on a later day. The constructor loads any saved file, remembers its
 * modification time and may start a background upload. recordFeature sets flags in memory and
 * saveFeatures writes them to the file. After a successful upload the file is deleted and memory
 * is reset to the base and user blocks plus any keys recorded while the request was in flight,
 * which are saved again.
 */
package com.qiniu.droid.rtc.report;

import android.content.Context;
import android.text.format.DateUtils;

import com.qiniu.droid.rtc.support.HttpRequest;
import com.qiniu.droid.rtc.utils.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

public class FeatureRecorder {
    /**
     * Static, so one switch covers every recorder. It is read only in maybeUpload, which runs only
     * from the constructor.
     */
    private static boolean uploadEnabled = false;

    private Context appContext;
    private String deviceId;
    private JSONObject baseInfo;
    private JSONObject userInfo;
    private JSONObject featureJson;
    private String qosVersion;

    /**
     * Volatile because the upload thread clears it without holding the monitor, while maybeUpload
     * reads it under the monitor.
     */
    private volatile boolean uploading = false;
    /**
     * Modification time of the saved file, set by loadFeatures. File.lastModified gives 0 for a
     * missing file, and 0 blocks the upload.
     */
    private long lastModified;

    public FeatureRecorder(Context context, String deviceId, String qosVersion) {
        this.appContext = context;
        this.deviceId = deviceId;
        this.qosVersion = qosVersion;

        // try to load features saved in file, then upload to server.
        if (fileExists()) {
            // A missing or unreadable file, or one that is not valid JSON, gives null. The check
            // below then creates a fresh object. A loaded object keeps the base block saved with
            // it.
            featureJson = loadFeatures();
            maybeUpload();
        }

        // if not features now, reset them
        if (null == featureJson) {
            resetFeatures();
        }
    }

    /**
     * Off by default: a saved feature file is uploaded by a recorder constructed while this is on.
     */
    public static void setUploadEnabled(boolean enabled) {
        uploadEnabled = enabled;
    }

    // 记录 feature 在内存中
    public synchronized void recordFeature(String type) {
        // Each feature is a key with value 1, so recording the same type twice still leaves one
        // key.
        putJson(featureJson, type, 1);
    }

    // 记录 feature 到文件
    public synchronized void saveFeatures() {
        // After resetFeatures the object already holds "base", so this returns early only for null
        // or an empty loaded object. A file holding only the base block can be written.
        if (null == featureJson || featureJson.length() <= 0) {
            return;
        }

        saveToFile(featureJson.toString());

        Logging.i("FeatureRecorder", "save feature: " + featureJson.toString());
    }

    public synchronized void setUserInfo(String useId, String roomName, String appId) {
        if (null == userInfo) {
            userInfo = new JSONObject();
        }
        putJson(userInfo, "user_id", useId);
        putJson(userInfo, "room_name", roomName);
        putJson(userInfo, "app_id", appId);
        // Written into the current object now. resetFeatures adds the block again after each
        // reset.
        putJson(featureJson, "user_base", userInfo);
    }

    // 构建 base 信息
    private void buildBaseInfo() {
        baseInfo = new JSONObject();
        putJson(baseInfo, "qos_version", qosVersion);
        putJson(baseInfo, "device_id", deviceId);
        putJson(baseInfo, "bundle_id", DeviceInfo.getPackageName(appContext));
        putJson(baseInfo, "app_version", DeviceInfo.getAppVersion(appContext));
        putJson(baseInfo, "sdk_version", "2.5.0");
        putJson(baseInfo, "device_model", DeviceInfo.getDeviceModel());
        putJson(baseInfo, "os_platform", "Android");
        putJson(baseInfo, "os_version", DeviceInfo.getOsVersion());
    }

    private synchronized void maybeUpload() {
        // An upload needs the switch on, no upload already running, and a known file time.
        if (!uploadEnabled || uploading || lastModified == 0) {
            return;
        }
        // A file changed today is kept for a later day. For example, a file saved yesterday is
        // uploaded when a recorder is constructed today. DateUtils.isToday uses the device's local
        // time zone.
        if (!DateUtils.isToday(lastModified)) {
            uploading = true;
            // background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    upload();
                    uploading = false;
                }
            }).start();
        }
    }

    // 上报
    private void upload() {
        String payload;
        // Snapshot of the keys in the payload, so features recorded during the request can be told
        // apart afterwards.
        Set<String> sentKeys = new HashSet<>();
        // The payload and keys are taken under the monitor, but the network call runs outside it,
        // so recordFeature and saveFeatures are not blocked by the request.
        synchronized (this) {
            if (null == featureJson || featureJson.length() == 0) {
                return;
            }
            payload = featureJson.toString();
            Iterator<String> keys = featureJson.keys();
            while (keys.hasNext()) {
                sentKeys.add(keys.next());
            }
        }
        String url = "https://rtc-qos.api.example/v1/rtcfeature";
        HttpRequest client = new HttpRequest("POST", url, payload);
        client.setContentType("application/x-gzip");
        // A non-null response clears the file and the uploaded in-memory features. On failure both are
        // kept for a later attempt.
        if (client.send(true) != null) {
            synchronized (this) {
                // Keeps the object from before the reset so keys added after the snapshot can be
                // found.
                JSONObject current = featureJson;
                // 上传一次后就重置 feature
                deleteFile();
                // resetFeatures puts a new object holding the base and user_base blocks into
                // featureJson. current still refers to the old one.
                resetFeatures();
                boolean added = false;
                Iterator<String> keys = current.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Example: the payload held base and a, and b was recorded during the request.
                    // Only b is copied into the new object and saved.
                    if (!sentKeys.contains(key)) {
                        putJson(featureJson, key, current.opt(key));
                        added = true;
                    }
                }
                if (added) {
                    // Saves again because the file was just deleted, so keys recorded during the
                    // upload survive.
                    saveFeatures();
                }
            }
        }
    }

    private void resetFeatures() {
        featureJson = new JSONObject();
        if (null == baseInfo) {
            buildBaseInfo();
        }
        // Base info is built at most once per recorder and shared by all later resets.
        putJson(featureJson, "base", baseInfo);
        if (null != userInfo) {
            putJson(featureJson, "user_base", userInfo);
        }
    }

    // 从文件读取 feature
    private JSONObject loadFeatures() {
        JSONObject ret = null;
        // Same path that openFileOutput writes to in saveToFile, which is under getFilesDir.
        File file = new File(appContext.getFilesDir().getPath() + "/" + "qn_feature.log");
        // Read before the contents, so maybeUpload can judge the file's age even if parsing fails.
        lastModified = file.lastModified();
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            bufferedReader.close();
            // The whole file must be one JSON object. Otherwise the error is logged and null is
            // returned.
            ret = new JSONObject(sb.toString());
            Logging.i("FeatureRecorder", "feature: " + ret.toString());
        } catch (IOException | JSONException e) {
            Logging.e("FeatureRecorder", e.getMessage());
        }
        return ret;
    }

    // 保存到文件
    private synchronized void saveToFile(String json) {
        try {
            // MODE_PRIVATE replaces any existing file rather than appending to it, so each save
            // writes the full current object.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(appContext.openFileOutput("qn_feature.log", Context.MODE_PRIVATE));
            outputStreamWriter.write(json);
            outputStreamWriter.close();
        } catch (java.io.IOException e) {
            Logging.e("FeatureRecorder", "Error on saving json data");
        }
    }

    // 删除保存的文件
    private synchronized void deleteFile() {
        if (fileExists()) {
            File file = new File(appContext.getFilesDir().getPath() + "/" + "qn_feature.log");
            file.delete();
        }
    }

    private boolean fileExists() {
        return new File(appContext.getFilesDir().getPath() + "/" + "qn_feature.log").exists();
    }

    /**
     * Errors are logged and swallowed, leaving the key unset.
     */
    private void putJson(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            Logging.e("FeatureRecorder", "jsonPut error: " + e.getMessage());
        }
    }
}
