/*
 * Writes log lines into rotating files under the app's files directory and uploads chosen files
 * with a POST request. A single instance owns a background HandlerThread, and log messages, report
 * requests and info writes are posted to it. As a result, file creation, writing, pruning and
 * upload all run there in posting order. init must run before logging does anything, because it
 * sets the directory. Each log file has a companion info file holding JSON metadata. Rotation,
 * pruning and report deletion treat the two as a pair, while counts and listings exclude info
 * files.
 */
package com.qiniu.droid.rtc;

import HISPj7KHQ7.HISPj7KHQ7.HISPj7KHQ7.Wja3o2vx62.DxDJysLV5r.Wja3o2vx62;
import HISPj7KHQ7.HISPj7KHQ7.HISPj7KHQ7.Wja3o2vx62.q7UsoAgP4.BsUTWEAMAI;
import HISPj7KHQ7.HISPj7KHQ7.HISPj7KHQ7.Wja3o2vx62.q7UsoAgP4.R7N8DF4OVS;
import HISPj7KHQ7.HISPj7KHQ7.HISPj7KHQ7.Wja3o2vx62.q7UsoAgP4.b;
import HISPj7KHQ7.HISPj7KHQ7.HISPj7KHQ7.Wja3o2vx62.q7UsoAgP4.q7UsoAgP4;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

@Deprecated
public class QNFileLogHelper {
    public static final String TAG = "QNFileLogHelper";

    // 单个日志文件最大 3M
    public static final int LOG_FILE_MAX_SIZE = 1024 * 1024 * 3;

    /**
     * Used only on the handler thread, in checkAndSaveFile, to name new files, e.g. prefix "room"
     * gives room-MM-dd-HH-mm-ss.log.
     */
    public static final SimpleDateFormat LOG_FILE_DATE_FORMAT = new SimpleDateFormat("MM-dd-HH-mm-ss");

    /**
     * Shared by caller threads; onLogMessage locks on it because SimpleDateFormat keeps mutable
     * state.
     */
    public static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    /**
     * Fields in order: time, process id, thread id, level, tag, message.
     */
    public static final String LOG_FORMAT = "%s %d %d %s %s: %s";

    public Context mContext;

    public static final String LOG_DIR = "QNRTCLog";
    public static final String LOG_INFO_POSTFIX = "qnloginfo";
    public static final String NAME_CONNECTOR = "-";
    public static final String LOG_FILE_SUFFIX = ".log";
    /**
     * Default number of non-info log files kept after pruning.
     */
    public static final int LOG_MAX_NUM = 3;

    /**
     * Created lazily by getInstance; the constructor starts a thread, so each instance brings its
     * own thread.
     */
    public static QNFileLogHelper mInstance = null;

    /**
     * Set by init and cleared by release; only init reads it, to reject a second init.
     */
    public boolean mInit;

    public int mPid;

    public Handler mLogHelperHandler;

    public String mLogDirPath;

    public File mLogDirPathFile;

    public File mCurrentLogFile;

    /**
     * Opened together with the info stream in checkAndSaveFile and closed together with it by
     * releaseStream.
     */
    public FileOutputStream mCurrentOutputStream;

    public File mCurrentLogInfoFile;

    public FileOutputStream mCurrentInfoOutputStream;

    public int mLogFileMaxCount = LOG_MAX_NUM;

    /**
     * When false, onLogMessage returns before posting, so no file is touched.
     */
    public boolean mIsLogFileEnabled = true;

    /**
     * Optional prefix joined with "-" to new file names; it takes effect at the next rotation.
     */
    public String mUserPathPrefix;

    public static synchronized QNFileLogHelper getInstance() {
        if (mInstance == null) {
            mInstance = new QNFileLogHelper();
        }
        return mInstance;
    }

    public QNFileLogHelper() {
        // Started here and never quit in this class; its looper serializes every posted file
        // operation.
        HandlerThread mLogHelperThread = new HandlerThread("logHelper");
        mLogHelperThread.start();
        mLogHelperHandler = new Handler(mLogHelperThread.getLooper());
    }

    public void init(Context context) {
        if (context == null) {
            q7UsoAgP4.b(TAG, "Error: context is null!");
            return;
        }

        if (mInit) {
            q7UsoAgP4.d(TAG, "Not allow repeat init!");
            return;
        }

        // Keeps the application context, not the caller's context, for the singleton's lifetime.
        mContext = context.getApplicationContext();

        mPid = android.os.Process.myPid();

        // Only the path is fixed here, as <filesDir>/QNRTCLog; the directory itself is created on
        // the first logged message.
        mLogDirPath = mContext.getFilesDir().getAbsolutePath() + File.separator + LOG_DIR;
        q7UsoAgP4.c(TAG, "QNFileLogHelper init, log file directory: " + mLogDirPath);
        mLogDirPathFile = new File(mLogDirPath);

        mInit = true;
    }

    @VisibleForTesting
    public String getLogDir() {
        return mLogDirPath;
    }

    public void release() {
        // Only clears the flag: streams stay open and the directory stays set, so logging
        // continues and init may run again.
        mInit = false;
    }

    public void setLogFileEnabled(boolean enabled, String prefix) {
        mIsLogFileEnabled = enabled;
        mUserPathPrefix = prefix;
        q7UsoAgP4.c(TAG, "Log file is " + (mIsLogFileEnabled ? "enabled" : "disabled")
                + "; prefix " + mUserPathPrefix);
    }

    public void setLogFileMaxCount(int maxCount) {
        // Takes effect at the next rotation, the only place where pruning happens.
        mLogFileMaxCount = maxCount;
    }

    public void setRoomInfoAndSave(String userId, String roomName, String appId) {
        // The JSON is built on the caller thread and written on the handler thread into whichever
        // info stream is current then. If no stream is open yet, saveOutputStream's null check
        // skips the write.
        final JSONObject jsonObject = new JSONObject();
        R7N8DF4OVS.a(jsonObject, "user_id", userId);
        R7N8DF4OVS.a(jsonObject, "room_name", roomName);
        R7N8DF4OVS.a(jsonObject, "app_id", appId);
        mLogHelperHandler.post(() -> saveOutputStream(mCurrentInfoOutputStream, jsonObject.toString()));
    }

    /**
     * 获取日志文件列表
     */
    public List<String> getLogFiles() {
        // Listing runs on the caller thread, not the handler thread; a null listing is returned as
        // null rather than as an empty list.
        File[] files = HISPj7KHQ7.HISPj7KHQ7.HISPj7KHQ7.Wja3o2vx62.q7UsoAgP4.Wja3o2vx62.a(mLogDirPathFile);
        if (files != null) {
            List<String> result = new ArrayList<>();
            List<File> fileList = Arrays.asList(files);
            // Older files first, by last-modified time.
            Collections.sort(fileList, new FileComparator());
            for (File file : fileList) {
                // 不展示 info 文件
                if (file.getName().contains(LOG_INFO_POSTFIX)) {
                    continue;
                }
                result.add(file.getName());
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * 上报内部日志文件
     *
     * @param fileName 文件名
     */
    @WorkerThread
    public void reportLogFile(String fileName, LogReportCallback callback) {
        // Rejected on the caller thread; no callback is invoked for a null or empty name.
        if (fileName == null || fileName.isEmpty()) {
            q7UsoAgP4.d(TAG, "Bad report path!");
            return;
        }
        mLogHelperHandler.post(() -> {
            // Resolved against the log directory, so fileName must be a bare name such as one
            // returned by getLogFiles.
            File file = new File(mLogDirPath, fileName);
            // Derives the paired info file name, e.g. a.log becomes a-qnloginfo.log; what the
            // helper returns for that file is sent as the report's extra data.
            File fileInfo = getInfoFileName(fileName) == null ? null : new File(mLogDirPath, getInfoFileName(fileName));
            String extra = fileInfo != null
                    ? HISPj7KHQ7.HISPj7KHQ7.HISPj7KHQ7.Wja3o2vx62.q7UsoAgP4.Wja3o2vx62.a(fileInfo, true) : null;
            if (reportFileToPandora(file, extra, callback)) {
                // Closes the streams and clears mCurrentLogFile before deleting. If the reported
                // file was the one being written, the next log line then starts a new file.
                releaseStream();
                file.delete();
                if (fileInfo != null) {
                    fileInfo.delete();
                }
                q7UsoAgP4.c(TAG, "After report, delete " + fileName);
            }
        });
    }

    /**
     * 上报外部日志文件
     *
     * @param path 外部文件路径
     */
    @WorkerThread
    public void reportLogFileByPath(String path, LogReportCallback callback) {
        if (path == null || path.isEmpty()) {
            q7UsoAgP4.d(TAG, "Bad report path!");
            return;
        }
        mLogHelperHandler.post(() -> {
            // External files are reported as given, with no info data, and are never deleted.
            File file = new File(path);
            reportFileToPandora(file, null, callback);
        });
    }

    /**
     * 将一条日志保存到本地文件中
     *
     * @param level    日志级别
     * @param tag      日志标签
     * @param message  日志内容
     * @param threadId 线程 id
     */
    public void onLogMessage(String level, String tag, String message, int threadId) {
        // Before init mLogDirPathFile is null, so messages logged earlier are dropped.
        if (!mIsLogFileEnabled || mLogDirPathFile == null) {
            return;
        }

        String currentTime;
        // The timestamp is taken at call time, not when the handler thread writes the line.
        synchronized (LOG_TIME_FORMAT) {
            currentTime = LOG_TIME_FORMAT.format(new Date());
        }
        mLogHelperHandler.post(() -> {
            // mkdir does not create missing parent directories; a failure drops only this message.
            if (!mLogDirPathFile.exists()) {
                if (!mLogDirPathFile.mkdir()) {
                    Log.e("QRTCDroid",
                            TAG + " Can not create dir " + mLogDirPath);
                    return;
                }
            }
            checkAndSaveFile(level, tag, message, threadId, currentTime);
        });
    }

    /**
     * 有文件且没超最大值则写文件，否则新建文件
     *
     * @param level    日志级别
     * @param tag      日志标签
     * @param message  日志内容
     * @param threadId 线程 id
     * @param time     时间
     */
    private void checkAndSaveFile(String level, String tag, String message, int threadId, String time) {
        // Rotates when no file is open yet, after releaseStream, or once the file reaches
        // 3,145,728 bytes. The size check runs before the write, so a file can pass the limit by
        // one line.
        if (mCurrentLogFile == null || mCurrentLogFile.length() >= LOG_FILE_MAX_SIZE) {
            releaseStream();
            // Name stem is prefix-MM-dd-HH-mm-ss or just the date; the log is stem.log and the
            // info file is stem-qnloginfo.log.
            String date = mUserPathPrefix != null ?
                    mUserPathPrefix + NAME_CONNECTOR + LOG_FILE_DATE_FORMAT.format(new Date()) :
                    LOG_FILE_DATE_FORMAT.format(new Date());
            mCurrentLogFile = new File(mLogDirPath, date + LOG_FILE_SUFFIX);
            mCurrentLogInfoFile = new File(mLogDirPath, date + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX);
            q7UsoAgP4.c(TAG, "new log file path: " + mCurrentLogFile.getAbsolutePath());
            try {
                mCurrentOutputStream = new FileOutputStream(mCurrentLogFile);
                mCurrentInfoOutputStream = new FileOutputStream(mCurrentLogInfoFile);
            } catch (FileNotFoundException e) {
                Log.e("QRTCDroid", TAG + " e: " + e.getMessage());
                // On open failure this message is dropped.
                return;
            }
            // Base info is posted, so it is written after the current message, since this method
            // already runs on the handler thread.
            saveCurrentBaseInfo();
            // The new log file already exists at this point, so it is included in the count.
            File[] files = mLogDirPathFile.listFiles();
            List<File> fileFilters = new ArrayList<>();
            // 不计算 info 文件
            for (File file : files) {
                if (!file.getName().contains(LOG_INFO_POSTFIX)) {
                    fileFilters.add(file);
                }
            }
            // Example: five log files with a max of three; sorted oldest first, the first two and
            // their info files are deleted, leaving the newest three.
            if (fileFilters.size() > mLogFileMaxCount) {
                Collections.sort(fileFilters, new FileComparator());
                int remainCount = fileFilters.size() - mLogFileMaxCount;
                for (int i = 0; i < remainCount; i++) {
                    // 同时删除 info 文件
                    if (getInfoFileName(fileFilters.get(i).getName()) != null) {
                        File infoFile = new File(mLogDirPath, getInfoFileName(fileFilters.get(i).getName()));
                        infoFile.delete();
                    }
                    fileFilters.get(i).delete();
                }
            }
        }
        // Newlines are stripped so each entry stays on one line, e.g. "time 1234 56 I Tag: text".
        String fileMessage = String.format(LOG_FORMAT, time, mPid, threadId, level, tag, message.replace("\n", ""));
        saveOutputStream(mCurrentOutputStream, fileMessage);
    }

    private void saveCurrentBaseInfo() {
        final JSONObject jsonObject = new JSONObject();
        R7N8DF4OVS.a(jsonObject, "bundle_id", b.g(mContext));
        R7N8DF4OVS.a(jsonObject, "app_version", b.a(mContext));
        R7N8DF4OVS.a(jsonObject, "sdk_version", "6.4.0-a3cb407");
        R7N8DF4OVS.a(jsonObject, "device_model", b.a());
        R7N8DF4OVS.a(jsonObject, "os_platform", "Android");
        R7N8DF4OVS.a(jsonObject, "os_version", b.d());
        mLogHelperHandler.post(() -> saveOutputStream(mCurrentInfoOutputStream, jsonObject.toString()));
    }

    /**
     * Appends the message plus a newline in the platform default charset; write errors are logged
     * and swallowed.
     */
    private void saveOutputStream(FileOutputStream out, String message) {
        if (out == null || message == null) {
            return;
        }
        try {
            out.write((message + "\n").getBytes());
        } catch (IOException e) {
            Log.e("QRTCDroid", TAG + " e: " + e.getMessage());
        }
    }

    /**
     * Closes both streams but leaves their references set; clearing mCurrentLogFile is what makes
     * checkAndSaveFile open new files on the next write.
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
            Log.e("QRTCDroid", TAG + " release: " + e.getMessage());
        }
        mCurrentLogFile = null;
        mCurrentLogInfoFile = null;
    }

    /**
     * Inserts -qnloginfo before the first ".log", e.g. a.log gives a-qnloginfo.log; a name without
     * ".log" gives null.
     */
    private String getInfoFileName(String fileName) {
        String infoFileName = null;
        if (fileName != null && fileName.contains(LOG_FILE_SUFFIX)) {
            int index = fileName.indexOf(LOG_FILE_SUFFIX);
            infoFileName = fileName.substring(0, index) + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX;
        }
        return infoFileName;
    }

    /**
     * Returns true only after a non-null response. Success and each failure path report to the
     * callback when one is given.
     */
    private boolean reportFileToPandora(File logFile, String extra, LogReportCallback callback) {
        if (!logFile.exists()) {
            if (callback != null) {
                callback.onReportError(logFile.getName(), "File not exist");
            }
            return false;
        }
        q7UsoAgP4.c(TAG, "reportLogFileByPath " + logFile.getName());
        if (!logFile.isFile()) {
            q7UsoAgP4.d(TAG, "Invalid log file path!");
            if (callback != null) {
                callback.onReportError(logFile.getName(), "Invalid log file path!");
            }
            return false;
        }

        // Builds the request body from the file and the extra data; a null body counts as an
        // invalid file.
        String payload = Wja3o2vx62.a().a(logFile, extra);
        if (payload == null) {
            q7UsoAgP4.d(TAG, "Invalid log file!");
            if (callback != null) {
                callback.onReportError(logFile.getName(), "Invalid log file!");
            }
            return false;
        }

        // POST to the address from the same helper, with "application/json" and "gzip" passed to
        // the request.
        BsUTWEAMAI request = new BsUTWEAMAI("POST",
                Wja3o2vx62.a().b(), payload);
        request.b("application/json");
        request.a("gzip");

        // A null response means failure; the request's error text is then logged and passed to the
        // callback.
        String response = request.a(true);
        if (response != null) {
            if (callback != null) {
                callback.onReportSuccess(logFile.getName());
            }
        } else {
            q7UsoAgP4.d(TAG, "Upload error for " + logFile.getName() + " : " + request.a());
            if (callback != null) {
                callback.onReportError(logFile.getName(), "Upload error : " + request.a());
            }
        }
        return response != null;
    }

    /**
     * Callbacks run on the log helper thread, not on the caller's thread.
     */
    public interface LogReportCallback {
        void onReportSuccess(String logFileName);

        void onReportError(String logFileName, String error);
    }

    /**
     * Sorts by lastModified ascending, so index 0 is the oldest file.
     */
    private class FileComparator implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            if (o1.lastModified() < o2.lastModified()) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}
