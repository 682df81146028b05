/*
 * Writes SDK log messages into size-limited files in a per-app directory, and uploads a chosen
 * file. getInstance creates one shared instance, and its constructor starts a worker thread. Every
 * write, file rotation, pruning pass and upload runs as a task posted to that thread, so the
 * stream fields are only touched there. init must run first to choose the directory. onLogMessage
 * then queues each line, and checkAndSaveFile opens a log file and a companion info file on first
 * use or when the current file fills up. reportLogFile posts a file together with its info JSON
 * and deletes both when the upload succeeds.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.qiniu.droid.rtc.LogFiles.LogReporter;
import com.qiniu.droid.rtc.RTCUtils.DeviceInfo;
import com.qiniu.droid.rtc.RTCUtils.FileUtils;
import com.qiniu.droid.rtc.RTCUtils.JsonUtils;
import com.qiniu.droid.rtc.RTCUtils.Logger;
import com.qiniu.droid.rtc.RTCUtils.HttpRequest;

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
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class QNFileLogHelper {
    /**
     * This is the default number of log files kept, and companion info files do not count toward
     * it; setLogFileMaxCount replaces it.
     */
    private static final int LOG_MAX_NUM = 3;
    /**
     * This is 3 * 1024 * 1024 = 3,145,728 bytes. Once the current file reaches this length, the
     * next message opens a new file.
     */
    private static final int LOG_FILE_MAX_SIZE = 3 * 1024 * 1024;
    private static final String TAG = "QNFileLogHelper";
    private static final String LOG_DIR = "QNRTCLog";
    private static final String NAME_CONNECTOR = "-";
    private static final String LOG_FILE_SUFFIX = ".log";
    private static final String LOG_INFO_POSTFIX = "qnloginfo";
    /**
     * Each line reads "time pid tid level tag: message", with the fields in that order.
     */
    private static final String LOG_FORMAT = "%s %d %d %s %s: %s";
    private static final SimpleDateFormat LOG_FILE_DATE_FORMAT = new SimpleDateFormat("MM-dd-HH-mm-ss");
    /**
     * onLogMessage calls this formatter from any thread, and SimpleDateFormat keeps mutable state,
     * so each use is synchronized on the formatter.
     */
    private static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    /**
     * This is created lazily inside the synchronized getInstance.
     */
    private static QNFileLogHelper mInstance = null;

    /**
     * PID for dumping output logs
     */
    private int mPid;
    private Context mContext;
    private String mLogDirPath;
    private File mLogDirPathFile;
    /**
     * A null value means no file is open; checkAndSaveFile then opens a new pair of files.
     */
    private File mCurrentLogFile;
    private FileOutputStream mCurrentOutputStream;
    /**
     * This is the companion "-qnloginfo.log" file. It receives JSON lines with the base device
     * info and any room info.
     */
    private File mCurrentLogInfoFile;
    private FileOutputStream mCurrentInfoOutputStream;
    private int mLogFileMaxCount = LOG_MAX_NUM;
    private boolean mIsLogFileEnabled = true;
    private String mUserPathPrefix;
    /**
     * This blocks a second init until release clears it.
     */
    private boolean mInit;

    /**
     * This handler is bound to a single worker thread. Tasks run in the order they were posted,
     * which keeps all file I/O in sequence.
     */
    private Handler mLogHelperHandler;

    /**
     * 获取单例对象
     *
     * @return 单例对象
     */
    public synchronized static QNFileLogHelper getInstance() {
        // Because this method is synchronized, concurrent first calls build only one instance and
        // start only one worker thread.
        if (mInstance == null) {
            mInstance = new QNFileLogHelper();
        }
        return mInstance;
    }

    /**
     * HandlerThread.getLooper waits until the started thread has prepared its looper, so the
     * handler always has a looper to bind to.
     */
    private QNFileLogHelper() {
        HandlerThread handlerThread = new HandlerThread("logHelper");
        handlerThread.start();
        mLogHelperHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * This only picks the directory path; onLogMessage creates the directory on disk. It keeps the
     * application context, so the helper does not hold on to the component that was passed in.
     */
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
        // getExternalFilesDir can return null even when storage is mounted, so both conditions are
        // needed before the internal files directory is passed over.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && mContext.getExternalFilesDir(null) != null) {
            mLogDirPath = mContext.getExternalFilesDir(null).getPath()
                    + File.separator + LOG_DIR;
        } else {
            mLogDirPath = mContext.getFilesDir().getAbsolutePath()
                    + File.separator + LOG_DIR;
        }
        Logger.info(TAG, "QNFileLogHelper init, log file directory: " + mLogDirPath);
        mLogDirPathFile = new File(mLogDirPath);
        mInit = true;
    }

    @VisibleForTesting
    String getLogDir() {
        return mLogDirPath;
    }

    /**
     * This only clears the init flag so that a later init can pick a directory again. Open streams
     * and the worker thread are left as they are.
     */
    public void release() {
        mInit = false;
    }

    /**
     * Nulling mCurrentLogFile is what makes checkAndSaveFile open a fresh file pair on the next
     * message.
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
            android.util.Log.e("QRTCDroid", "QNFileLogHelper release: " + e.getMessage());
        }
        mCurrentLogFile = null;
        mCurrentLogInfoFile = null;
    }

    /**
     * The prefix only affects the next file name chosen at rotation. Disabling stops new messages
     * from being queued, but tasks already posted still write.
     */
    public void setLogFileEnabled(boolean isEnabled, String userPathPrefix) {
        mIsLogFileEnabled = isEnabled;
        mUserPathPrefix = userPathPrefix;
        Logger.info(TAG, "Log file is " + (mIsLogFileEnabled ? "enabled" : "disabled")
                + "; prefix " + mUserPathPrefix);
    }

    public void setLogFileMaxCount(int logFileMaxCount) {
        mLogFileMaxCount = logFileMaxCount;
    }

    /**
     * The JSON is built on the calling thread, and the write is queued behind pending tasks. If no
     * info stream is open yet, saveOutputStream skips it.
     */
    public void setRoomInfoAndSave(final String userID, final String roomName, final String appId) {
        final JSONObject roomInfo = new JSONObject();
        JsonUtils.put(roomInfo, "user_id", userID);
        JsonUtils.put(roomInfo, "room_name", roomName);
        JsonUtils.put(roomInfo, "app_id", appId);
        mLogHelperHandler.post(() -> {
            saveOutputStream(mCurrentInfoOutputStream, roomInfo.toString());
        });
    }

    /**
     * 获取日志文件名列表，按修改时间排序
     *
     * @return 日志文件名列表
     */
    public List<String> getLogFiles() {
        // This runs on the calling thread and returns null when the listing is null. The names
        // come back oldest first by modification time, with companion info files left out.
        File[] logFiles = FileUtils.listFiles(mLogDirPathFile);
        if (logFiles != null) {
            List<String> logFileStrings = new ArrayList<String>();
            List<File> logFileList = Arrays.asList(logFiles);
            Collections.sort(logFileList, new FileComparator());
            for (File file : logFileList) {
                if (file.getName().contains(LOG_INFO_POSTFIX)) {
                    continue;
                }
                logFileStrings.add(file.getName());
            }
            return logFileStrings;
        } else {
            return null;
        }
    }

    /**
     * This returns at once, and the lookup, read and upload run on the worker thread. The name is
     * resolved inside the log directory.
     */
    @WorkerThread
    public void reportLogFile(final String logFileName, final LogReportCallback callback) {
        if (logFileName == null || logFileName.isEmpty()) {
            Logger.debug(TAG, "Bad report path!");
            return;
        } else {
            mLogHelperHandler.post(() -> {
                File logFile = new File(mLogDirPath, logFileName);
                File logInfoFile;
                // For example, "abc.log" gives "abc-qnloginfo.log", and a name without ".log"
                // gives null and so no info file.
                String logInfoFileName = getInfoFileName(logFileName);
                logInfoFile = logInfoFileName == null ? null : new File(mLogDirPath, getInfoFileName(logFileName));
                String logInfo = logInfoFile == null ? null : FileUtils.readFile(logInfoFile, true);
                if (!logFile.exists()) {
                    if (callback != null) {
                        callback.onReportError(logFileName, "File not exist");
                    }
                    return;
                }
                String content = LogReporter.getInstance().buildContent(logFile, logInfo);
                if (content == null) {
                    if (callback != null) {
                        callback.onReportError(logFileName, "content invalid");
                    }
                    return;
                }
                HttpRequest request = new HttpRequest("POST",
                        LogReporter.getInstance().getUrl(), content);
                request.setContentType("application/json");
                request.setContentEncoding("gzip");
                request.setGzip(true);
                // A code of 0 counts as success. Any other code passes getErrorMessage to the
                // callback and keeps both files.
                if (request.getCode() != 0) {
                    if (callback != null) {
                        callback.onReportError(logFileName, request.getErrorMessage());
                    }
                } else {
                    // The reported file may be the one still being written. Closing the streams
                    // first means the next message opens a new file instead of writing to the
                    // deleted one.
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

    }

    /**
     * The timestamp is taken on the calling thread, so each line carries the time it was logged
     * rather than the time it was written.
     */
    public void onLogMessage(String level, String tag, String message, int tid) {
        if (!mIsLogFileEnabled) {
            return;
        }
        final String time;
        synchronized (LOG_TIME_FORMAT) {
            time = LOG_TIME_FORMAT.format(new Date());
        }
        mLogHelperHandler.post(() -> {
            // mkdir creates only the last path element, so this depends on the parent files
            // directory already existing.
            if (!mLogDirPathFile.exists() && !mLogDirPathFile.mkdir()) {
                android.util.Log.e("QRTCDroid", "QNFileLogHelper Can not create dir " + mLogDirPath);
                return;
            }
            checkAndSaveFile(level, tag, message, tid, time);
        });
    }

    /**
     * Rotation example: with a prefix "p", a new pair is named "p-<stamp>.log" and
     * "p-<stamp>-qnloginfo.log". Without a prefix, the stamp alone is used.
     */
    private void checkAndSaveFile(String level, String tag, String message, int tid, String time) {
        if (mCurrentLogFile == null || mCurrentLogFile.length() >= LOG_FILE_MAX_SIZE) {
            releaseStream();
            String timeDate = mUserPathPrefix == null ? LOG_FILE_DATE_FORMAT.format(new Date()) :
                    mUserPathPrefix + NAME_CONNECTOR + LOG_FILE_DATE_FORMAT.format(new Date());
            mCurrentLogFile = new File(mLogDirPath,
                    timeDate + LOG_FILE_SUFFIX);
            mCurrentLogInfoFile = new File(mLogDirPath,
                    timeDate + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX);
            Logger.info(TAG, "new log file path: " + mCurrentLogFile.getAbsolutePath());
            try {
                mCurrentOutputStream = new FileOutputStream(mCurrentLogFile);
                mCurrentInfoOutputStream = new FileOutputStream(mCurrentLogInfoFile);
            } catch (FileNotFoundException e) {
                android.util.Log.e("QRTCDroid", "QNFileLogHelper e: " + e.getMessage());
                // When a file cannot be opened, this message is dropped.
                return;
            }
            // The base info is posted rather than written inline, so it lands after any tasks
            // already queued.
            saveCurrentBaseInfo();

            // Only the main log files are counted, including the one just created. For example,
            // with a maximum of 3 and 5 log files present, the list is sorted oldest first and the
            // 2 oldest are deleted along with their info files.
            File[] logFiles = mLogDirPathFile.listFiles();
            List<File> infoListFile = new ArrayList<File>();
            for (File file : logFiles) {
                if (!file.getName().contains(LOG_INFO_POSTFIX)) {
                    infoListFile.add(file);
                }
            }
            if (infoListFile.size() > mLogFileMaxCount) {
                Collections.sort(infoListFile, new FileComparator());
                int deleteCount = infoListFile.size() - mLogFileMaxCount;
                for (int i = 0; i < deleteCount; i++) {
                    if (getInfoFileName(infoListFile.get(i).getName()) != null) {
                        new File(mLogDirPath, getInfoFileName(infoListFile.get(i).getName()))
                                .delete();
                    }
                    infoListFile.get(i).delete();
                }
            }
        }
        // Newlines are stripped so each message stays on one line; saveOutputStream adds the
        // terminating "\n".
        String logMsg = String.format(LOG_FORMAT, time, mPid, tid, level, tag, message.replace("\n", ""));
        saveOutputStream(mCurrentOutputStream, logMsg);
    }

    private void saveCurrentBaseInfo() {
        JSONObject baseInfo = new JSONObject();
        JsonUtils.put(baseInfo, "bundle_id", DeviceInfo.getPackageName(mContext));
        JsonUtils.put(baseInfo, "app_version", DeviceInfo.getVersionName(mContext));
        JsonUtils.put(baseInfo, "sdk_version", "4.0.1-beta.9");
        JsonUtils.put(baseInfo, "device_model", DeviceInfo.getDeviceModel());
        JsonUtils.put(baseInfo, "os_platform", "Android");
        JsonUtils.put(baseInfo, "os_version", DeviceInfo.getOsVersion());
        mLogHelperHandler.post(() -> {
            saveOutputStream(mCurrentInfoOutputStream, baseInfo.toString());
        });
    }

    /**
     * A null stream or null content is skipped silently. A write error is logged, and the caller
     * does not learn of it.
     */
    private void saveOutputStream(FileOutputStream fileOutputStream, String content) {
        if (fileOutputStream == null || content == null) {
            return;
        }
        try {
            fileOutputStream.write((content + "\n").getBytes());
        } catch (IOException e) {
            android.util.Log.e("QRTCDroid", "QNFileLogHelper e: " + e.getMessage());
        }
    }

    /**
     * The name is cut at the first ".log", so "a.log.log" gives "a-qnloginfo.log".
     */
    private String getInfoFileName(String file) {

        String infoFile = null;
        if (file != null && file.contains(LOG_FILE_SUFFIX)) {
            infoFile = file.substring(0, file.indexOf(LOG_FILE_SUFFIX)) + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX;
        }
        return infoFile;
    }

    /**
     * 按文件修改时间比较
     */
    private class FileComparator implements java.util.Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            if (f1.lastModified() < f2.lastModified())
                return -1;
            else {
                return 1;
            }
        }
    }

    /**
     * This reads logcat output from a child process and writes the lines that contain this
     * process's PID into files under the log directory. It rotates at the same size and prunes
     * across all files in the directory, and it stops when the output ends or file logging is
     * turned off.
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
                File logFile = null;
                File logDir = new File(mLogDirPath);
                if (!logDir.exists()) {
                    logDir.mkdir();
                }

                // Because the enabled flag is checked once per line read, disabling file logging
                // takes effect after the next line arrives.
                while ((line = bufferedReader.readLine()) != null && mIsLogFileEnabled) {
                    if (line.length() == 0) {
                        continue;
                    }

                    if (logFile == null || logFile.length() >= LOG_FILE_MAX_SIZE) {
                        logFile = new File(logDir,
                                LOG_FILE_DATE_FORMAT.format(new Date()) + LOG_FILE_SUFFIX);
                        Logger.info(TAG, "QNFileLogHelper init, log file path: " + logFile.getAbsolutePath());
                        fileOutputStream = new FileOutputStream(logFile);

                        File[] logFiles = logDir.listFiles();
                        List<File> fileList = Arrays.asList(logFiles);
                        Collections.sort(fileList, new FileComparator());
                        if (logFiles.length > mLogFileMaxCount) {
                            int deleteCount = logFiles.length - mLogFileMaxCount;
                            for (int i = 0; i < deleteCount; i++) {
                                fileList.get(i).delete();
                            }
                        }
                    }

                    if (line.contains(Integer.toString(mPid))) {
                        fileOutputStream.write((line + "\n").getBytes());
                    }
                }
            } catch (IOException e) {
                Logger.error(TAG, "Error on dumping log: " + e.getMessage());
            } finally {
                // The finally block destroys the process and closes the reader and the file
                // stream, whether the loop ended normally or by IOException.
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
    
    /**
     * Both methods are called on the worker thread. onReportSuccess comes only after the log file,
     * and any info file, has been deleted.
     */
    public interface LogReportCallback {
        void onReportSuccess(String logFileName);

        void onReportError(String logFileName, String error);
    }
}
