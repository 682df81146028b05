/*
 * Keeps a JSON object of feature flags, user fields and device fields, saved as qn_feature.log in
 * the app's files directory. At construction a saved file is loaded. If uploads are enabled and
 * the file's modification time is non-zero and not reported expired by DeviceInfo.isExpired, a
 * background thread posts it. A non-null reply deletes the file and resets the features to device
 * fields only. Callers set flags with incrementFeature and write them out with saveFeatures.
 */
package com.qiniu.droid.rtc.telemetry;

import android.content.Context;

import com.qiniu.droid.rtc.utils.DeviceInfo;
import com.qiniu.droid.rtc.util.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

public class FeatureRecorder {
    private static final String TAG = "FeatureRecorder";

    private JSONObject features;
    private long fileTime;
    private Context context;
    private String deviceId;
    private static boolean uploadEnabled = false;
    /**
     * Set before the upload thread starts and cleared after it finishes, so a second upload is not
     * started in between.
     */
    private volatile boolean uploading = false;

    public FeatureRecorder(Context ac, String div) {
        context = ac;
        deviceId = div;
        if (fileExists()) {
            features = loadFromFile();
            // uploadIfNeeded is called only here, and it needs fileTime, which loadFromFile has
            // just set.
            uploadIfNeeded();
        }
        // loadFromFile returns null on a read or parse failure, and the fresh object then holds
        // only device fields.
        if (features == null) {
            // nothing could be loaded from the file, start with fresh features
            resetFeatures();
        }
    }

    /**
     * Off by default: a saved feature file is uploaded by a recorder constructed while this is on.
     */
    public static void setUploadEnabled(boolean enabled) {
        uploadEnabled = enabled;
    }

    public synchronized void incrementFeature(String name) {
        // The value is set to 1 on every call, so the key records that a feature was used, not how
        // often.
        putJson(features, name, 1);
    }

    public synchronized void saveFeatures() {
        if (features != null && features.length() > 0) {
            // saveToFile replaces the whole file, so it always holds the latest full snapshot.
            saveToFile(features.toString());
            Logging.i(TAG, "save feature: " + features.toString());
        }
    }

    public synchronized void setUserInfo(String userId, String roomName, String appId) {
        putJson(features, "user_id", userId);
        putJson(features, "room_name", roomName);
        putJson(features, "app_id", appId);
    }

    private void addDeviceInfo(JSONObject data) {
        putJson(data, "qos_version", "1.0");
        putJson(data, "device_id", deviceId);
        putJson(data, "bundle_id", DeviceInfo.getBundleId(context));
        putJson(data, "app_version", DeviceInfo.getAppVersion(context));
        putJson(data, "sdk_version", "2.0.0");
        putJson(data, "device_model", DeviceInfo.getDeviceModel());
        putJson(data, "os_platform", "Android");
        putJson(data, "os_version", DeviceInfo.getOsVersion());
    }

    private synchronized void uploadIfNeeded() {
        if (uploadEnabled && ! uploading && fileTime != 0
                && ! DeviceInfo.isExpired(fileTime)) {
            uploading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    upload();
                    uploading = false;
                }
            }).start();
        }
    }

    private synchronized void upload() {
        if (features != null && features.length() != 0) {
            String data = features.toString();
            HttpRequest request = new HttpRequest("POST",
                    "https://qos.rtc.example/v1/rtcfeature", data);
            request.contentType = "application/x-gzip";
            // Any non-null result from send counts as success. Deleting the file and resetting the
            // features keeps the same data from being sent twice.
            if (request.send(true) != null) {
                deleteFile();
                resetFeatures();
            }
        }
    }

    private void resetFeatures() {
        features = new JSONObject();
        addDeviceInfo(features);
    }

    private JSONObject loadFromFile() {
        JSONObject json = null;
        File file = new File(context.getFilesDir().getPath() + "/" + "qn_feature.log");
        // Read before parsing, so fileTime is set even when parsing then fails.
        fileTime = file.lastModified();
        try {
            StringBuilder buf = new StringBuilder();
            BufferedReader r = new BufferedReader(new FileReader(file));
            String line;
            while ((line = r.readLine()) != null) {
                // Lines are joined again with newlines, which the JSON parser ignores as
                // whitespace.
                buf.append(line).append("\n");
            }
            r.close();
            json = new JSONObject(buf.toString());
            Logging.i(TAG, "feature: " + json.toString());
        } catch (IOException | JSONException e) {
            Logging.e(TAG, e.getMessage());
        }
        return json;
    }

    private synchronized void saveToFile(String data) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    context.openFileOutput("qn_feature.log", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Logging.e(TAG, "Error on saving json data");
        }
    }

    private synchronized void deleteFile() {
        if (fileExists()) {
            // Same location openFileOutput writes to, since it stores files under getFilesDir.
            File file = new File(context.getFilesDir().getPath() + "/" + "qn_feature.log");
            file.delete();
        }
    }

    private boolean fileExists() {
        File file = new File(context.getFilesDir().getPath() + "/" + "qn_feature.log");
        return file.exists();
    }

    private void putJson(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            Logging.e(TAG, "jsonPut error: " + e.getMessage());
        }
    }
}
