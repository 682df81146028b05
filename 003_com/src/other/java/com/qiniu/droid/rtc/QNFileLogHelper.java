/*
 * Keeps the SDK's log lines in rotating files on disk and uploads a chosen file on request. The
 * single instance owns one HandlerThread. onLogMessage, setRoomInfoAndSave and reportLogFile post
 * their file work to it, so the current file and stream fields are changed on that thread in the
 * order the tasks were posted. init chooses the log directory, which the other methods build their
 * paths from, so it must run first. Each log file X.log gets a companion X-qnloginfo.log that
 * holds JSON lines about the app, the device and the room. Rotation, pruning, listing and upload
 * treat the two as a pair.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.qiniu.droid.rtc.report.LogReporter;
import com.qiniu.droid.rtc.utils.DeviceInfo;
import com.qiniu.droid.rtc.utils.FileUtils;
import com.qiniu.droid.rtc.utils.HttpRequest;
import com.qiniu.droid.rtc.utils.JsonSettingWriter;
import com.qiniu.droid.rtc.utils.RtcLogger;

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
    /**
     * Creates the instance lazily. The method is synchronized so that two threads making the first
     * call cannot build two helpers, each with its own handler thread.
     */
    public static synchronized QNFileLogHelper getInstance() {
        if (mInstance == null) {
            mInstance = new QNFileLogHelper();
        }
        return mInstance;
    }

    private static final String TAG = "QNFileLogHelper";
    /**
     * Default cap on how many .log files may stay in the directory, not counting companion info
     * files. setLogFileMaxCount replaces it.
     */
    private static final int LOG_MAX_NUM = 3;
    /**
     * A file is rotated once its length reaches 3 * 1024 * 1024 = 3145728 bytes. The check runs
     * before a line is written, so a file can end slightly past this size.
     */
    private static final int LOG_FILE_MAX_SIZE = 3 * 1024 * 1024;
    private static final SimpleDateFormat LOG_FILE_DATE_FORMAT = new SimpleDateFormat("MM-dd-HH-mm-ss");
    /**
     * SimpleDateFormat is not thread-safe, so onLogMessage formats with this shared instance
     * inside a block synchronized on it.
     */
    private static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * Fields in order: timestamp, process id, thread id, level, tag, message.
     */
    private static final String LOG_FORMAT = "%s %d %d %s %s: %s";
    private static final String LOG_DIR = "QNRTCLog";
    /**
     * Marks companion file names. Listing and pruning skip any file whose name contains it.
     */
    private static final String LOG_INFO_POSTFIX = "qnloginfo";
    private static final String NAME_CONNECTOR = "-";
    private static final String LOG_FILE_SUFFIX = ".log";
    private static QNFileLogHelper mInstance = null;
    private Context mContext;
    private int mPid;
    private String mLogDirPath;
    private File mLogDirPathFile;
    private File mCurrentLogFile;
    private FileOutputStream mCurrentOutputStream;
    private File mCurrentLogInfoFile;
    private FileOutputStream mCurrentInfoOutputStream;
    private int mLogFileMaxCount = LOG_MAX_NUM;
    /**
     * On by default, so lines are written as soon as init has run unless setLogFileEnabled(false)
     * is called.
     */
    private boolean mIsLogFileEnabled = true;
    private boolean mInit;
    /**
     * Optional prefix placed before the timestamp in new file names. When it is null, the name is
     * the timestamp alone.
     */
    private String mUserPathPrefix;

    private Handler mLogHelperHandler;

    /**
     * The thread is started before its looper is read, so the handler can be bound to that looper
     * right away.
     */
    private QNFileLogHelper() {
        HandlerThread handlerThread = new HandlerThread("logHelper");
        handlerThread.start();
        mLogHelperHandler = new Handler(handlerThread.getLooper());
    }

    public interface LogReportCallback {
        void onReportSuccess(String logFilePath);

        void onReportError(String logFilePath, String error);
    }

    /**
     * Returns early on a null context, or on a repeat call while mInit is set. Because release
     * only clears that flag, a later init runs again and recomputes the directory. Only the
     * application context is stored, so the singleton does not keep a shorter-lived context alive.
     */
    public void init(Context context) {
        if (context == null) {
            RtcLogger.e(TAG, "Error: context is null!");
            return;
        }
        if (mInit) {
            RtcLogger.d(TAG, "Not allow repeat init!");
            return;
        }
        mContext = context.getApplicationContext();
        // Process id that is written into every log line.
        mPid = android.os.Process.myPid();
        // getExternalFilesDir can return null even when storage reports as mounted, so both
        // conditions are checked before its path is used.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && mContext.getExternalFilesDir(null) != null) {
            mLogDirPath = mContext.getExternalFilesDir(null).getPath() + File.separator + LOG_DIR;
        } else {
            mLogDirPath = mContext.getFilesDir().getAbsolutePath() + File.separator + LOG_DIR;
        }
        RtcLogger.i(TAG, "QNFileLogHelper init, log file directory: " + mLogDirPath);
        // The directory is not created here; the first task queued by onLogMessage creates it.
        mLogDirPathFile = new File(mLogDirPath);
        mInit = true;
    }

    @VisibleForTesting
    String getLogDir() {
        return mLogDirPath;
    }

    /**
     * Only allows a later init to run again; the open streams are left as they are.
     */
    public void release() {
        mInit = false;
    }

    /**
     * Closes both current streams and clears the file fields. The next checkAndSaveFile call then
     * sees mCurrentLogFile as null and opens a new pair.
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
     * Enable or disable local log function.
     *
     * @param isEnabled Enable local log or not
     * @param pathPrefix path prefix
     */
    public void setLogFileEnabled(boolean isEnabled, String pathPrefix) {
        // The prefix only affects files created at the next rotation; the current file keeps its
        // name.
        mIsLogFileEnabled = isEnabled;
        mUserPathPrefix = pathPrefix;
        RtcLogger.i(TAG, "Log file is " + (mIsLogFileEnabled ? "enabled" : "disabled") + "; prefix " + mUserPathPrefix);
    }

    /**
     * The count is checked only when a new file is opened, so a lower value trims the directory at
     * the next rotation.
     */
    public void setLogFileMaxCount(int count) {
        mLogFileMaxCount = count;
    }

    /**
     * Turns the three ids into one JSON line and appends it to the current companion file on the
     * handler thread. If no companion stream has been opened yet, saveOutputStream drops the line.
     */
    public void setRoomInfoAndSave(String userId, String roomName, String appId) {
        JSONObject appInfo = new JSONObject();
        JsonSettingWriter.put(appInfo, "user_id", userId);
        JsonSettingWriter.put(appInfo, "room_name", roomName);
        JsonSettingWriter.put(appInfo, "app_id", appId);
        mLogHelperHandler.post(() -> saveOutputStream(mCurrentInfoOutputStream, appInfo.toString()));
    }

    /**
     * Returns log file names, oldest first by modification time, with companion files left out.
     * Returns null when FileUtils.listFiles gives null.
     */
    public List<String> getLogFiles() {
        File[] logFiles = FileUtils.listFiles(mLogDirPathFile);
        if (logFiles != null) {
            List<String> fileNameList = new ArrayList<>();
            List<File> fileList = Arrays.asList(logFiles);
            Collections.sort(fileList, new FileComparator());
            for (File file : fileList) {
                if (!file.getName().contains(LOG_INFO_POSTFIX)) {
                    fileNameList.add(file.getName());
                }
            }
            return fileNameList;
        }
        return null;
    }

    @WorkerThread
    public void reportLogFile(String fileName, LogReportCallback callback) {
        if (fileName == null || fileName.isEmpty()) {
            RtcLogger.d(TAG, "Bad report path!");
            return;
        }
        mLogHelperHandler.post(() -> {
            File file = new File(mLogDirPath, fileName);
            // Derives the companion name; for example, a.log maps to a-qnloginfo.log. A name
            // without .log has no companion, so no info is sent for it.
            File confInfoFile = getInfoFileName(fileName) == null ? null : (new File(mLogDirPath, getInfoFileName(fileName)));
            String confInfoStr = (confInfoFile != null) ? FileUtils.readFile(confInfoFile, true) : null;
            if (!file.exists()) {
                if (callback != null) {
                    callback.onReportError(fileName, "File not exist");
                }
                return;
            }
            String content = LogReporter.getInstance().buildReportContent(file, confInfoStr);
            if (content == null) {
                if (callback != null) {
                    callback.onReportError(fileName, "content invalid");
                }
                return;
            }
            HttpRequest httpClient = new HttpRequest("POST", LogReporter.getInstance().getReportUrl(), content);
            httpClient.setContentType("application/json");
            httpClient.setContentEncoding("gzip");
            httpClient.setGzipEnabled(true);
            // Any non-zero result from send counts as a failure. Both files are kept, so the same
            // name can be reported again.
            if (httpClient.send() != 0) {
                if (callback != null) {
                    callback.onReportError(fileName, httpClient.getErrorMessage());
                }
            } else {
                // The current streams are closed before the delete. If the uploaded file is the
                // one being written, the next log line then opens a fresh pair instead of writing
                // into the removed file.
                releaseStream();
                file.delete();
                if (confInfoFile != null) {
                    confInfoFile.delete();
                }
                RtcLogger.i(TAG, "After report, delete " + fileName);
                if (callback != null) {
                    callback.onReportSuccess(fileName);
                }
            }
        });
    }

    /**
     * The time is taken on the caller's thread, so a line shows when it was logged rather than
     * when the handler reached it. The disk work is queued.
     */
    public void onLogMessage(String level, String tag, String msg, int tid) {
        if (!mIsLogFileEnabled) return;
        String logTimestamp;
        synchronized (LOG_TIME_FORMAT) {
            logTimestamp = LOG_TIME_FORMAT.format(new Date());
        }
        mLogHelperHandler.post(() -> {
            if (!mLogDirPathFile.exists()) {
                // mkdir creates only the last path level, so it relies on the app files directory
                // chosen in init already existing.
                if (!mLogDirPathFile.mkdir()) {
                    Log.e("QRTCDroid", "QNFileLogHelper Can not create dir " + mLogDirPath);
                    return;
                }
            }
            checkAndSaveFile(level, tag, msg, tid, logTimestamp);
        });
    }

    /**
     * Opens a new log and companion pair when none is open or the current file has reached the
     * size cap, writes base info into the companion, prunes old files, then appends the formatted
     * line to the current log file.
     */
    private void checkAndSaveFile(String level, String tag, String msg, int tid, String logTimestamp) {
        if (mCurrentLogFile == null || mCurrentLogFile.length() >= LOG_FILE_MAX_SIZE) {
            releaseStream();
            String filePrefix = mUserPathPrefix != null ?
                    (mUserPathPrefix + "-" + LOG_FILE_DATE_FORMAT.format(new Date()))
                    : LOG_FILE_DATE_FORMAT.format(new Date());
            mCurrentLogFile = new File(mLogDirPath, filePrefix + LOG_FILE_SUFFIX);
            mCurrentLogInfoFile = new File(mLogDirPath, filePrefix + NAME_CONNECTOR +
                    LOG_INFO_POSTFIX + LOG_FILE_SUFFIX);
            RtcLogger.i(TAG, "new log file path: " + mCurrentLogFile.getAbsolutePath());
            try {
                mCurrentOutputStream = new FileOutputStream(mCurrentLogFile);
                mCurrentInfoOutputStream = new FileOutputStream(mCurrentLogInfoFile);
            } catch (FileNotFoundException e) {
                Log.e("QRTCDroid", "QNFileLogHelper e: " + e.getMessage());
                return;
            }
            saveCurrentBaseInfo();
            // The directory listing here includes the file just created; because it is the newest,
            // pruning removes older files first.
            File[] files = mLogDirPathFile.listFiles();
            List<File> logFile = new ArrayList<>();
            for (File file : files) {
                if (!file.getName().contains(LOG_INFO_POSTFIX)) {
                    logFile.add(file);
                }
            }
            // Example: with a cap of 3 and 5 log files including the new one, overfulCount is 5 -
            // 3 = 2. The two oldest by lastModified are deleted, each together with its companion.
            if (logFile.size() > mLogFileMaxCount) {
                Collections.sort(logFile, new FileComparator());
                int overfulCount = logFile.size() - mLogFileMaxCount;
                for (int i = 0; i < overfulCount; i++) {
                    // The companion file is found from the log file name through getInfoFileName
                    // and is deleted first.
                    if (getInfoFileName(logFile.get(i).getName()) != null) {
                        (new File(mLogDirPath, getInfoFileName(logFile.get(i).getName()))).delete();
                    }
                    logFile.get(i).delete();
                }
            }
        }
        // Newlines are removed so each message stays on one line of the file. For example, level
        // D, tag X and msg "a\nb" give "<time> <pid> <tid> D X: ab".
        String logMsg = String.format(LOG_FORMAT, logTimestamp, mPid, tid, level, tag, msg.replace("\n", ""));
        saveOutputStream(mCurrentOutputStream, logMsg);
    }

    /**
     * Collects app, device and OS details as JSON for the companion file. The write is posted
     * rather than done in place, so it runs after the current task finishes, and the stream field
     * is read only when that posted task runs.
     */
    private void saveCurrentBaseInfo() {
        JSONObject baseInfo = new JSONObject();
        JsonSettingWriter.put(baseInfo, "bundle_id", DeviceInfo.getBundleId(mContext));
        JsonSettingWriter.put(baseInfo, "app_version", DeviceInfo.getAppVersion(mContext));
        JsonSettingWriter.put(baseInfo, "sdk_version", "4.0.0-161bbf4");
        JsonSettingWriter.put(baseInfo, "device_model", DeviceInfo.getDeviceModel());
        JsonSettingWriter.put(baseInfo,"os_platform", "Android");
        JsonSettingWriter.put(baseInfo,"os_version", DeviceInfo.getOsVersion());
        mLogHelperHandler.post(() -> saveOutputStream(mCurrentInfoOutputStream, baseInfo.toString()));
    }

    /**
     * Appends msg and a newline using the platform default charset. A null stream or message is
     * ignored, and write errors are only logged.
     */
    private void saveOutputStream(FileOutputStream fileOutputStream, String msg) {
        if (fileOutputStream == null || msg == null) return;
        try {
            fileOutputStream.write((msg + "\n").getBytes());
        } catch (IOException e) {
            Log.e("QRTCDroid", "QNFileLogHelper e: " + e.getMessage());
        }
    }

    /**
     * Cuts the name at the first ".log", so a-b.log becomes a-b-qnloginfo.log. Returns null for a
     * null name or a name without ".log".
     */
    private String getInfoFileName(String fileName) {
        String infoName = null;
        if (fileName == null) {
            return null;
        }
        if (fileName.contains(LOG_FILE_SUFFIX)) {
            int index = fileName.indexOf(LOG_FILE_SUFFIX);
            infoName = fileName.substring(0, index) + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX;
        }
        return infoName;
    }


    /**
     * Orders files by lastModified in ascending order, oldest first, which makes the start of a
     * sorted list the files to drop.
     */
    private class FileComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            if (f1.lastModified() < f2.lastModified()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Reads a logcat child process line by line and writes the lines that contain this process id
     * into rotating files. It stops at end of stream, or once file logging is disabled.
     */
    private class LogcatDumpThread extends Thread {
        private String cmd = "logcat -v time thread | grep \\\"(\" + mPID + \")\\\"\"";

        private Process logcatProcess;
        private BufferedReader bufferedReader;
        private FileOutputStream fileOutputStream;

        @Override
        public void run() {
            try {
                logcatProcess = Runtime.getRuntime().exec(cmd);
                bufferedReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
                String line;
                File logPathFile = new File(mLogDirPath);
                if (!logPathFile.exists()) {
                    logPathFile.mkdir();
                }
                File logFile = null;
                // mIsLogFileEnabled is checked once per line read, so disabling logging ends the
                // dump after the next line arrives.
                while ((line = bufferedReader.readLine()) != null && mIsLogFileEnabled) {
                    if (line.length() == 0) {
                        continue;
                    }
                    // Same size-based rotation as checkAndSaveFile, but pruning here counts every
                    // file in the directory, companion files included.
                    if (logFile == null || logFile.length() >= LOG_FILE_MAX_SIZE) {
                        logFile = new File(logPathFile, LOG_FILE_DATE_FORMAT.format(new Date()) + LOG_FILE_SUFFIX);
                        RtcLogger.i(TAG, "QNFileLogHelper init, log file path: " + logFile.getAbsolutePath());
                        fileOutputStream = new FileOutputStream(logFile);
                        File files[] = logPathFile.listFiles();
                        List<File> fileList = Arrays.asList(files);
                        Collections.sort(fileList, new FileComparator());
                        if (files.length > mLogFileMaxCount) {
                            int overfulCount = files.length - mLogFileMaxCount;
                            for (int i = 0; i < overfulCount; i++) {
                                fileList.get(i).delete();
                            }
                        }
                    }
                    // Only lines that contain the process id as text are written.
                    if (line.contains(Integer.toString(mPid))) {
                        fileOutputStream.write((line + "\n").getBytes());
                    }
                }
            } catch (IOException e) {
                RtcLogger.e(TAG, "Error on dumping log: " + e.getMessage());
            } finally {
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
                RtcLogger.i(TAG, "QNFileLogHelper stop.");
            }
        }
    }
}
