/*
 * Writes SDK log messages to size-capped files on one background handler thread and uploads a
 * chosen file on request. onLogMessage stamps the time on the caller's thread and posts the write;
 * checkAndSaveFile then opens a new log file and its companion info file when none is open or the
 * current one has reached the size cap, and trims the oldest log files beyond the count limit. The
 * info file receives device and app JSON and, through setRoomInfoAndSave, room JSON. reportLogFile
 * uploads a log together with its info file and deletes both on success. The directory fields used
 * by every later step are set only in init.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.qiniu.droid.rtc.event.LogUploader;
import com.qiniu.droid.rtc.support.DeviceInfo;
import com.qiniu.droid.rtc.support.FileUtil;
import com.qiniu.droid.rtc.support.HttpRequest;
import com.qiniu.droid.rtc.support.JsonUtil;
import com.qiniu.droid.rtc.support.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class QNFileLogHelper {
    private static final String TAG = "QNFileLogHelper";

    /**
     * Called from the handler thread with the same name that was passed to reportLogFile.
     */
    public interface LogReportCallback {
        void onReportSuccess(String logFileName);

        void onReportError(String logFileName, String errorMsg);
    }

    /**
     * Second-resolution stamp used only to build file names, as in prefix + "-" + stamp + ".log".
     */
    private static final SimpleDateFormat LOG_FILE_DATE_FORMAT = new SimpleDateFormat("MM-dd-HH-mm-ss");
    /**
     * Shared by every caller of onLogMessage, which synchronizes on it because SimpleDateFormat is
     * not thread-safe.
     */
    private static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    // MM-dd HH:mm:ss.SSS Pid Tid Level Tag: Log message
    private static final String LOG_FORMAT = "%s %d %d %s %s: %s";

    /**
     * A log file "X.log" is paired with the info file "X-qnloginfo.log"; listing code tells them
     * apart by whether the name contains LOG_INFO_POSTFIX.
     */
    private static final String LOG_DIR = "QNRTCLog";
    private static final String LOG_INFO_POSTFIX = "qnloginfo";
    private static final String NAME_CONNECTOR = "-";
    private static final String LOG_FILE_SUFFIX = ".log";

    /**
     * Set through setLogFileEnabled; when null, file names start directly with the timestamp.
     */
    private String mUserPathPrefix;

    private Context mContext;
    /**
     * Tasks posted here run one at a time in post order, so the stream and file fields below are
     * changed only on this thread.
     */
    private Handler mLogHelperHandler;
    private String mLogDirPath;
    private File mLogDirPathFile;
    private File mCurrentLogFile;
    private FileOutputStream mCurrentOutputStream;
    private File mCurrentLogInfoFile;
    private FileOutputStream mCurrentInfoOutputStream;
    private int mPid;
    /**
     * Set by init and cleared by release; only init reads it, to refuse a second init.
     */
    private boolean mInit = false;

    /**
     * Maximum number of non-info log files kept in the directory; the info files are not counted.
     */
    private int mLogFileMaxCount = 3;
    private boolean mIsLogFileEnabled = true;

    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes. Size is checked before each write, so a file can end
     * slightly larger than this.
     */
    private static final int LOG_FILE_MAX_SIZE = 3 * 1024 * 1024;
    private static final int LOG_MAX_NUM = 3;

    private static QNFileLogHelper mInstance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance and one handler thread.
     */
    public static synchronized QNFileLogHelper getInstance() {
        if (mInstance == null) {
            mInstance = new QNFileLogHelper();
        }

        return mInstance;
    }

    private QNFileLogHelper() {
        HandlerThread handlerThread = new HandlerThread("logHelper");
        handlerThread.start();
        mLogHelperHandler = new Handler(handlerThread.getLooper());
    }

    public void init(Context context) {
        if (context == null) {
            Logger.error(TAG, "Error: context is null!");
            return;
        }
        if (mInit) {
            Logger.debug(TAG, "Not allow repeat init!");
            return;
        }
        mContext = context.getApplicationContext();
        mPid = android.os.Process.myPid();

        // Uses the app-specific external files directory when storage is mounted and that
        // directory is available, otherwise the internal files directory; either way the logs go
        // in a QNRTCLog subfolder.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && mContext.getExternalFilesDir(null) != null) {
            mLogDirPath = mContext.getExternalFilesDir(null).getPath() + File.separator + LOG_DIR;
        } else {
            mLogDirPath = mContext.getFilesDir().getAbsolutePath() + File.separator + LOG_DIR;
        }
        Logger.info(TAG, "QNFileLogHelper init, log file directory: " + mLogDirPath);
        // The folder itself is not created here; onLogMessage creates it before the first write.
        mLogDirPathFile = new File(mLogDirPath);
        mInit = true;
    }

    @VisibleForTesting
    String getLogDir() {
        return mLogDirPath;
    }

    /**
     * Only clears the init flag so init can run again; open streams and the handler thread are
     * left as they are.
     */
    public void release() {
        mInit = false;
    }

    /**
     * Clearing the file references makes the next checkAndSaveFile open a fresh pair of files.
     */
    private void releaseStream() {
        try {
            if (mCurrentOutputStream != null) {
                mCurrentOutputStream.close();
            }
            if (mCurrentInfoOutputStream != null) {
                mCurrentInfoOutputStream.close();
            }
        } catch (IOException e) {
            Log.e("QRTCDroid", "QNFileLogHelper release: " + e.getMessage());
        }

        mCurrentLogFile = null;
        mCurrentLogInfoFile = null;
    }

    /**
     * The new prefix only affects files opened after this call; the file already open keeps its
     * name.
     */
    public void setLogFileEnabled(boolean enabled, String userPathPrefix) {
        mIsLogFileEnabled = enabled;
        mUserPathPrefix = userPathPrefix;
        Logger.info(TAG, "Log file is " + (mIsLogFileEnabled ? "enabled" : "disabled") + "; prefix " + mUserPathPrefix);
    }

    public void setLogFileMaxCount(int count) {
        mLogFileMaxCount = count;
    }

    /**
     * The JSON is written to whichever info stream is current when the posted task runs; if no
     * file has been opened yet the stream is null and the data is dropped.
     */
    public void setRoomInfoAndSave(String userId, String roomName, String appId) {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "user_id", userId);
        JsonUtil.put(json, "room_name", roomName);
        JsonUtil.put(json, "app_id", appId);

        // Update info
        mLogHelperHandler.post(() -> saveOutputStream(mCurrentInfoOutputStream, json.toString()));
    }

    /**
     * Runs on the caller's thread and returns bare file names, not paths, ordered oldest first by
     * modification time with info files left out; returns null when no listing is available.
     */
    public List<String> getLogFiles() {
        File[] files = FileUtil.listFiles(mLogDirPathFile);
        if (files != null) {
            List<String> logPaths = new ArrayList<>();
            List<File> fileList = Arrays.asList(files);
            Collections.sort(fileList, new FileComparator());

            for (File file : fileList) {
                if (file.getName().contains(LOG_INFO_POSTFIX)) {
                    continue;
                }
                logPaths.add(file.getName());
            }
            return logPaths;
        }
        return null;
    }

    @WorkerThread
    public void reportLogFile (String logFileName, LogReportCallback callback) {
        // A null or empty name is rejected without invoking the callback.
        if (logFileName == null || logFileName.isEmpty()) {
            Logger.debug(TAG, "Bad report path!");
            return;
        }

        // The upload runs on the handler thread, so it happens after every log write that was
        // posted before it.
        mLogHelperHandler.post(() -> {
            final File logFile = new File(mLogDirPath, logFileName);
            // The info name comes from the log name, as in "a.log" giving "a-qnloginfo.log"; it is
            // null only when the name has no ".log".
            File logInfoFile = getInfoFileName(logFileName) == null ? null : new File(mLogDirPath, getInfoFileName(logFileName));

            String logInfo = null;
            if (logInfoFile != null) {
                logInfo = FileUtil.readFile(logInfoFile, true);
            }

            if (!logFile.exists()) {
                if (callback != null) {
                    callback.onReportError(logFileName, "File not exist");
                }
                return;
            }
            // The request body is built from the log file plus the info JSON, which may be null.
            final String content = LogUploader.getInstance().buildBody(logFile, logInfo);
            if (content == null) {
                if (callback != null) {
                    callback.onReportError(logFileName, "content invalid");
                }
                return;
            }
            // Sent as a POST with JSON content type and gzip content encoding; a non-zero error
            // code counts as failure, and the files are then kept.
            HttpRequest request = new HttpRequest("POST", LogUploader.getInstance().getUploadUrl(), content);
            request.setContentType("application/json");
            request.setContentEncoding("gzip");
            request.send(true);
            final int errorCode = request.getErrorCode();
            if (errorCode != 0) {
                if (callback != null) {
                    callback.onReportError(logFileName, request.getErrorMessage());
                }
            } else {
                // The uploaded file may be the one currently being written, so both streams are
                // closed before deletion; the next message then opens a new pair.
                releaseStream();

                logFile.delete();
                if (logInfoFile != null) {
                    logInfoFile.delete();
                }
                Logger.info(TAG, "After report, delete " + logFileName);
                if (callback != null) {
                    callback.onReportSuccess(logFileName);
                }
            }
        });
    }

    public void onLogMessage(String level, String tag, String message, final int tid) {
        // When disabled, the message is dropped before any task is posted.
        if (!mIsLogFileEnabled) {
            return;
        }
        final String time;
        // The time is captured now so each line shows when it was logged, not when the queued
        // write runs.
        synchronized (LOG_TIME_FORMAT) {
            time = LOG_TIME_FORMAT.format(new Date());
        }

            mLogHelperHandler.post(() -> {
                // mkdir creates only the last folder level; if that fails, this message is dropped
                // and the next one tries again.
                if (!mLogDirPathFile.exists()) {
                    if (!mLogDirPathFile.mkdir()) {
                        Log.e("QRTCDroid", "QNFileLogHelper Can not create dir " + mLogDirPath);
                        return;
                    }
                }
                checkAndSaveFile(level, tag, message, tid, time);
            });
    }

    private void checkAndSaveFile(String level, String tag, String message, final int tid, final String time) {
        // A new file is started on the first write after startup or after releaseStream, or once
        // the current file reaches LOG_FILE_MAX_SIZE.
        if (mCurrentLogFile == null || mCurrentLogFile.length() >= LOG_FILE_MAX_SIZE) {
            releaseStream();
            // create new file
            String fileName = mUserPathPrefix != null ? mUserPathPrefix + NAME_CONNECTOR + LOG_FILE_DATE_FORMAT.format(new Date())
                    : LOG_FILE_DATE_FORMAT.format(new Date());
            mCurrentLogFile = new File(mLogDirPath, fileName + LOG_FILE_SUFFIX);
            mCurrentLogInfoFile = new File(mLogDirPath, fileName + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX);
            Logger.info(TAG, "new log file path: " + mCurrentLogFile.getAbsolutePath());
            try {
                mCurrentOutputStream = new FileOutputStream(mCurrentLogFile);
                // If either stream cannot be opened, the method returns without writing this
                // message.
                mCurrentInfoOutputStream = new FileOutputStream(mCurrentLogInfoFile);
            } catch (FileNotFoundException e) {
                Log.e("QRTCDroid", "QNFileLogHelper e: " + e.getMessage());
                return;
            }

            // save basic info for every file
            saveCurrentBaseInfo();

            // check log max count
            File[] files = mLogDirPathFile.listFiles();
            List<File> fileList = new ArrayList<>();
            for (File f : files) {
                if (!f.getName().contains(LOG_INFO_POSTFIX)) {
                    fileList.add(f);
                }
            }

            // The count includes the file just opened; for example, with a limit of 3 and 5 log
            // files, diff is 2 and the two oldest logs are deleted along with their info files.
            if (fileList.size() > mLogFileMaxCount) {
                Collections.sort(fileList, new FileComparator());
                int diff = fileList.size() - mLogFileMaxCount;

                for (int i = 0; i < diff; i++) {
                    if (getInfoFileName(fileList.get(i).getName()) != null) {
                        new File(mLogDirPath, getInfoFileName(fileList.get(i).getName())).delete();
                    }
                    fileList.get(i).delete();
                }
            }
        }
        // Newlines are removed so each message takes a single line, such as "MM-dd HH:mm:ss.SSS
        // pid tid level tag: text".
        String msg = String.format(LOG_FORMAT, time, mPid, tid, level, tag, message.replace("\n", ""));
        saveOutputStream(mCurrentOutputStream, msg);
    }

    private void saveCurrentBaseInfo () {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "bundle_id", DeviceInfo.getBundleId(mContext));
        JsonUtil.put(json, "app_version", DeviceInfo.getAppVersion(mContext));
        JsonUtil.put(json, "sdk_version", "4.0.1-beta.7");
        JsonUtil.put(json, "device_model", DeviceInfo.getDeviceModel());
        JsonUtil.put(json, "os_platform", "Android");
        JsonUtil.put(json, "os_version", DeviceInfo.getOsVersion());

        mLogHelperHandler.post(() -> saveOutputStream(mCurrentInfoOutputStream, json.toString()));
    }

    /**
     * Null streams or messages are skipped; each write adds "\n" and uses the platform's default
     * charset.
     */
    private void saveOutputStream(FileOutputStream outputStream, String msg) {
        if (outputStream == null || msg == null) {
            return;
        }
        try {
            outputStream.write((msg + "\n").getBytes());
        } catch (IOException e) {
            Log.e("QRTCDroid", "QNFileLogHelper e: " + e.getMessage());
        }
    }

    /**
     * Only the first ".log" counts: "a.log.log" gives "a-qnloginfo.log". Returns null when the
     * name has no ".log".
     */
    private String getInfoFileName(String logFileName) {
        String logInfoFileName = null;
        if (logFileName != null && logFileName.contains(LOG_FILE_SUFFIX)) {
            int suffixIndex = logFileName.indexOf(LOG_FILE_SUFFIX);
            logInfoFileName = logFileName.substring(0, suffixIndex) + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX;
        }
        return logInfoFileName;
    }

    /**
     * Sorts oldest first by modification time; it never returns 0, so files with equal times are
     * ordered file2 before file1.
     */
    private class FileComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            if (file1.lastModified() < file2.lastModified()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    @SuppressWarnings({"unused"})
    private class LogcatDumpThread extends Thread {

        private Process logcatProcess;
        private BufferedReader bufferedReader;
        private String cmd = "logcat -v time thread | grep \\\"(\" + mPID + \")\\\"\"";
        private FileOutputStream fileOutputStream;

        @Override
        public void run() {
            try {
                logcatProcess = Runtime.getRuntime().exec(cmd);
                bufferedReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));

                File dir = new File(mLogDirPath);
                if (!dir.exists()) {
                    dir.mkdir();
                }

                File currentLogFile = null;
                String line;
                // Reading stops when logcat's output ends or when file logging is turned off.
                while ((line = bufferedReader.readLine()) != null && mIsLogFileEnabled) {
                    if (line.length() == 0) {
                        continue;
                    }
                    if (currentLogFile == null || currentLogFile.length() >= LOG_FILE_MAX_SIZE) {
                        currentLogFile = new File(dir, LOG_FILE_DATE_FORMAT.format(new Date()) + ".log");
                        Logger.info(TAG, "QNFileLogHelper init, log file path: " + currentLogFile.getAbsolutePath());
                        fileOutputStream = new FileOutputStream(currentLogFile);
                        File[] files = dir.listFiles();
                        List<File> fileList = Arrays.asList(files);
                        Collections.sort(fileList, new FileComparator());

                        // Unlike checkAndSaveFile, this count includes every file in the folder,
                        // not just log files.
                        if (files.length > mLogFileMaxCount) {
                            int diff = files.length - mLogFileMaxCount;

                            for (int i = 0; i < diff; i++) {
                                fileList.get(i).delete();
                            }
                        }
                    }

                    // Only lines whose text contains this process's id digits are written.
                    if (line.contains(Integer.toString(mPid))) {
                        fileOutputStream.write((line + "\n").getBytes());
                    }
                }
            } catch (IOException e) {
                Logger.error(TAG, "Error on dumping log: " + e.getMessage());
            } finally {
                // Always stops the logcat process and closes the reader and output stream, even
                // after an IOException.
                if (logcatProcess != null) {
                    logcatProcess.destroy();
                    logcatProcess = null;
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                        bufferedReader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                        fileOutputStream = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Logger.info(TAG, "QNFileLogHelper stop.");
            }
        }
    }
}
