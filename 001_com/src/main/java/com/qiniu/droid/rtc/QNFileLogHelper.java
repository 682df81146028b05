/*
 * Writes SDK log lines to size-rotated files in app storage and uploads chosen files as gzip JSON.
 * A lazily created singleton owns a HandlerThread, and every stream write, rotation and upload is
 * posted to its Handler, so these run one at a time in posting order. init must run before the
 * first log entry, because the posted log task uses the directory object that init sets. Each log
 * file is paired with an info file holding device and room JSON. Opening a new pair prunes the
 * oldest log files beyond the configured count, and a successful upload through reportLogFile
 * deletes both files of the pair.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.qiniu.droid.rtc.qos.QosLogReporter;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.util.HttpRequest;
import com.qiniu.droid.rtc.util.FileUtils;
import com.qiniu.droid.rtc.util.RtcLog;
import com.qiniu.droid.rtc.util.SystemUtils;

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

public class QNFileLogHelper {
    private static final String TAG = "QNFileLogHelper";
    private static final int LOG_MAX_NUM = 3;
    /**
     * // 3M 限制
     */
    private static final int LOG_FILE_MAX_SIZE = 1024 * 1024 * 3;

    /**
     * SimpleDateFormat keeps mutable state. The file-name format is used only inside tasks on the
     * handler thread, while the entry-time format is used on callers' threads and so is locked on
     * each use.
     */
    private static final SimpleDateFormat LOG_FILE_DATE_FORMAT = new SimpleDateFormat("MM-dd-HH-mm-ss");
    private static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * Entry layout is the time, pid, thread id and level separated by spaces, followed by "tag:
     * message".
     */
    private static final String LOG_FORMAT = "%s %d %d %s %s: %s";
    private static final String LOG_DIR = "QNRTCLog";
    /**
     * Any file whose name contains this marker counts as an info file, so it is left out of
     * getLogFiles and out of the count used for pruning.
     */
    private static final String LOG_INFO_POSTFIX = "qnloginfo";
    private static final String NAME_CONNECTOR = "-";
    private static final String LOG_FILE_SUFFIX = ".log";

    private static QNFileLogHelper mInstance = null;

    private Context mContext;

    /**
     * Handler on the private logHelper thread; all stream fields are read and written only from
     * tasks posted here.
     */
    private Handler mLogHelperHandler;

    /**
     * Set by init and cleared by release; it only guards against running init a second time.
     */
    private boolean mInit;

    private int mPid;

    private String mLogDirPath;

    private File mLogDirPathFile;

    /**
     * A null value means the next entry must open a new log and info file pair.
     */
    private File mCurrentLogFile;

    private FileOutputStream mCurrentOutputStream;

    private File mCurrentLogInfoFile;

    private FileOutputStream mCurrentInfoOutputStream;

    /**
     * Number of log files, not counting info files, that are kept when a new file is opened;
     * pruning happens only at that moment.
     */
    private int mLogFileMaxCount = 3;

    /**
     * When false, onLogMessage drops entries before taking a timestamp; files already open stay
     * open.
     */
    private boolean mIsLogFileEnabled = true;

    /**
     * Optional file-name prefix; when null, names start directly with the timestamp.
     */
    private String mUserPathPrefix;


    /**
     * Synchronized so that concurrent first calls create only one instance and one handler thread.
     */
    public static synchronized QNFileLogHelper getInstance() {
        if (null == mInstance) {
            mInstance = new QNFileLogHelper();
        }
        return mInstance;
    }

    private QNFileLogHelper() {
        // The thread is started before its looper is read, because a HandlerThread has no looper
        // until it runs.
        HandlerThread thread = new HandlerThread("logHelper");
        thread.start();
        mLogHelperHandler = new Handler(thread.getLooper());
    }

    public void init(Context context) {
        if (context == null) {
            RtcLog.error("Error: context is null!");
            return;
        }
        if (mInit) {
            RtcLog.warn("Not allow repeat init!");
            return;
        }
        // Only the application context is kept, so the singleton does not hold a shorter-lived
        // context.
        mContext = context.getApplicationContext();
        mPid = android.os.Process.myPid();
        // The external app-specific files directory is used when storage is mounted and that
        // directory is available. Otherwise the internal files directory is used, and both paths
        // end in QNRTCLog.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && null != mContext.getExternalFilesDir(null)) {
            mLogDirPath = mContext.getExternalFilesDir(null).getPath() + File.separator + LOG_DIR;
        } else {
            mLogDirPath = mContext.getFilesDir().getAbsolutePath() + File.separator + LOG_DIR;
        }
        RtcLog.info("QNFileLogHelper init, log file directory: " + mLogDirPath);
        // Only the File object is created here; the directory itself is made by the first logged
        // entry.
        mLogDirPathFile = new File(mLogDirPath);
        mInit = true;
    }

    @VisibleForTesting
    String getLogDir() {
        return mLogDirPath;
    }

    public void release() {
        // Only clears the flag so that init may run again; open streams and the handler thread are
        // left as they are.
        mInit = false;
    }

    private void releaseStream() {
        // Closes both streams, then nulls the file references so that the next checkAndSaveFile
        // opens a fresh pair.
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

    public void setLogFileEnabled(boolean shouldCreateFile, String userPath) {
        // Applies to entries logged after this call; the prefix is only used when the next file
        // pair is opened.
        mIsLogFileEnabled = shouldCreateFile;
        mUserPathPrefix = userPath;
        RtcLog.info("Log file is " + (mIsLogFileEnabled ? "enabled" : "disabled") + "; prefix " + mUserPathPrefix);
    }

    public void setLogFileMaxCount(int count) {
        // Read only during rotation, so a new limit takes effect when the next file is opened.
        mLogFileMaxCount = count;
    }

    public void setRoomInfoAndSave(String userId, String roomId, String appId) {
        // The JSON is built on the caller's thread and the write is posted. It therefore goes into
        // whichever info file is current when the task runs, and it is dropped if no file has been
        // opened yet.
        JSONObject jsonObject  = new JSONObject();
        JsonUtils.jsonPut(jsonObject, "user_id", userId);
        JsonUtils.jsonPut(jsonObject, "room_name", roomId);
        JsonUtils.jsonPut(jsonObject, "app_id", appId);

        mLogHelperHandler.post(() -> {
                saveOutputStream(mCurrentInfoOutputStream, jsonObject.toString()    );
        });

    }

    public List<String> getLogFiles() {
        File[] files = null;
        // Runs on the caller's thread and returns null while the directory does not exist.
        // Otherwise it returns log file names, oldest first by modification time, without info
        // files.
        if (mLogDirPathFile != null && mLogDirPathFile.isDirectory()) {
            files = mLogDirPathFile.listFiles();
        }
        if (files != null) {
            List<String> logFiles = new ArrayList<>();
            List<File> fileList = Arrays.asList(files);
            // Sorting the Arrays.asList view reorders its backing array in place, which is allowed
            // because the size does not change.
            Collections.sort(fileList, new FileComparator());
            for (File file : fileList) {
                if (!file.getName().contains(LOG_INFO_POSTFIX)) {
                    logFiles.add(file.getName());
                }
            }
            return logFiles;
        }
        return null;
    }

    public interface LogReportCallback {
        void onReportSuccess(String filePath);

        void onReportError(String filePath, String message);
    }

    @WorkerThread
    public void reportLogFile(final String reportPath, final LogReportCallback callback) {
        // Null or empty names are rejected before anything is posted, and no callback is invoked
        // for them.
        if (null == reportPath || reportPath.isEmpty()) {
            RtcLog.warn("Bad report path!");
            return;
        }
        mLogHelperHandler.post(() -> {

            // reportPath is a name inside the log directory, not a full path. The matching info
            // name is derived from it, so abc.log gives abc-qnloginfo.log.
            File reportFile = new File(mLogDirPath, reportPath);
            File reportInfoFile = getInfoFileName(reportPath) == null ? null : new File(mLogDirPath, getInfoFileName(reportPath));
            String infoStr = reportInfoFile == null ? null : FileUtils.readFile(reportInfoFile);
            boolean isSuccess = reportFileToPandora(reportFile, infoStr, callback);
            if (isSuccess) {
                // Streams are closed first because the reported file may be the one being written;
                // with mCurrentLogFile null, the next entry starts a new pair.
                releaseStream();
                reportFile.delete();
                if (reportInfoFile != null) {
                    reportInfoFile.delete();
                }
                RtcLog.info("After report, delete " + reportPath);
            }
        });
    }

    @WorkerThread
    public void reportLogFileByPath(final String reportPath, final LogReportCallback callback) {
        // Unlike reportLogFile, this takes a full path, sends no info JSON and never deletes the
        // file.
        if (null == reportPath || reportPath.isEmpty()) {
            RtcLog.warn("Bad report path!");
            return;
        }
        mLogHelperHandler.post(() -> {
            File reportFile = new File(reportPath);
            reportFileToPandora(reportFile, null, callback);
        });
    }

    private boolean reportFileToPandora(File reportFile, String infoStr, LogReportCallback callback) {
        // Each failed check reports only the file name through onReportError and returns false
        // without any network request; all callbacks run on the handler thread.
        if (!reportFile.exists()) {
            if (null != callback) {
                callback.onReportError(reportFile.getName(), "File not exist");
            }
            return false;
        }
        if (!reportFile.isFile()) {
            RtcLog.warn("Invalid log file path!");
            if (null != callback) {
                callback.onReportError(reportFile.getName(), "Invalid log file path!");
            }
            return false;
        }
        String logJson = QosLogReporter.getInstance().toLogJson(reportFile, infoStr);
        if (logJson == null) {
            RtcLog.warn("Invalid log file!");
            if (null != callback) {
                callback.onReportError(reportFile.getName(), "Invalid log file!");
            }
            return false;
        }
        boolean isSuccess = false;
        RtcLog.info("reportLogFileByPath " + reportFile.getPath());
        QosLogReporter reporter = QosLogReporter.getInstance();
        QosLogReporter.TokenCache reportConfig = reporter.tokenCache;
        // The token cache is refreshed before its token is placed in the query string of the
        // upload URL.
        reportConfig.refresh();
        String url = "https://log-collector.example/api/v1/data?host=rtc_sdk_log&sourcetype=json&repo=rtc_sdk_log&token=" + reportConfig.token;
        HttpRequest request = new HttpRequest("POST", url, logJson);
        request.contentType = "application/json";
        request.contentEncoding = "gzip";
        String response = request.send(true);
        // Any non-null response counts as success; the response body is not inspected.
        if (response != null) {
            isSuccess = true;
            if (null != callback) {
                callback.onReportSuccess(reportFile.getName());
            }
        } else {

            RtcLog.warn("Upload error for " + reportFile.getName() + " : " + request.errorMessage);
            if (null != callback) {
                callback.onReportError(reportFile.getName(), "Upload error : " + request.errorMessage);
            }
        }
        return isSuccess;
    }


    public void onLogMessage(final String level, final String tag, final String message, final int tid) {
        // Callable from any thread, and the disabled check comes first, so a dropped entry does no
        // formatting or posting.
        if (!mIsLogFileEnabled) {
            return;
        }
        final String logTime;
        // The time is taken on the caller's thread so that each entry records when it was logged,
        // not when the queue reached it.
        synchronized (LOG_TIME_FORMAT) {
            logTime = LOG_TIME_FORMAT.format(new Date());
        }
        mLogHelperHandler.post(() -> {
            // If the directory is missing and cannot be created, the entry is discarded.
            if (!mLogDirPathFile.exists() && !mLogDirPathFile.mkdir()) {
                Log.e("QRTCDroid", "QNFileLogHelper Can not create dir " + mLogDirPath);
                return;
            }
            checkAndSaveFile(level, tag, message, tid, logTime);
        });
    }

    private void checkAndSaveFile(String level, String tag, String message, int tid, String logTime) {
        // A new pair is opened when none is open or the current file has reached 3 MiB (3,145,728
        // bytes). The size is checked before writing, so a file can end up larger by one entry.
        if (mCurrentLogFile == null || mCurrentLogFile.length() >= LOG_FILE_MAX_SIZE) {
            releaseStream();
            String fileName ;
            if (null != mUserPathPrefix) {
                fileName = mUserPathPrefix + NAME_CONNECTOR;
            } else {
                fileName = "";
            }
            // Names look like prefix-MM-dd-HH-mm-ss.log, with a matching
            // prefix-MM-dd-HH-mm-ss-qnloginfo.log info file.
            fileName = fileName + LOG_FILE_DATE_FORMAT.format(new Date());
            mCurrentLogFile = new File(mLogDirPath, fileName + LOG_FILE_SUFFIX);
            mCurrentLogInfoFile = new File(mLogDirPath, fileName + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX);
            RtcLog.info("new log file path: " + mCurrentLogFile.getAbsolutePath() );
            try {
                mCurrentOutputStream = new FileOutputStream(mCurrentLogFile);
                mCurrentInfoOutputStream = new FileOutputStream(mCurrentLogInfoFile);
            } catch (FileNotFoundException e) {
                Log.e("QRTCDroid", "QNFileLogHelper e: " + e.getMessage());
                return;
            }
            // Base info is posted as a separate task, so it is written after this entry and after
            // any tasks that were already queued.
            saveCurrentBaseInfo();

            // The file that was just opened already exists at this point, so it is included in the
            // count.
            File[] files = mLogDirPathFile.listFiles();

            List<File> fileList = new ArrayList<>();
            for (File file1 : files) {
                if (!file1.getName().contains(LOG_INFO_POSTFIX)) {
                    fileList.add(file1);
                }
            }
            // For example, with a limit of 3 and five log files, deleteCount is 2, so the two
            // oldest by modification time are deleted along with their info files.
            if (fileList.size() > mLogFileMaxCount) {
                Collections.sort(fileList, new FileComparator());
                int deleteCount = fileList.size() - mLogFileMaxCount;
                for (int i = 0; i < deleteCount; i++) {
                    if (getInfoFileName(fileList.get(i).getName()) != null) {
                        new File(mLogDirPath, getInfoFileName(fileList.get(i).getName())).delete();
                    }
                    File file = fileList.get(i);
                    file.delete();
                }
            }
        }
        // Newlines are stripped from the message so that each entry stays on one line of the file.
        String fileLogContent = String.format(LOG_FORMAT, logTime, mPid, tid, level, tag, message.replace("\n",""));
        saveOutputStream(mCurrentOutputStream, fileLogContent);

    }

    private void saveCurrentBaseInfo() {
        // Each new info file gets this app and device JSON as one line.
        JSONObject jsonObject  =new JSONObject();
        JsonUtils.jsonPut(jsonObject,"bundle_id", SystemUtils.getPackageName(mContext));
        JsonUtils.jsonPut(jsonObject,"app_version", SystemUtils.getVersionName(mContext));
        JsonUtils.jsonPut(jsonObject,"sdk_version", "5.0.0-ff54043f");
        JsonUtils.jsonPut(jsonObject,"device_model", SystemUtils.getDeviceName());
        JsonUtils.jsonPut(jsonObject,"os_platform", "Android");
        JsonUtils.jsonPut(jsonObject,"os_version", SystemUtils.getSystemInfo());
        mLogHelperHandler.post(() -> {
                saveOutputStream(mCurrentInfoOutputStream, jsonObject.toString());
        });

    }

    private void saveOutputStream(FileOutputStream outputStream, String content) {
        // A null stream or null content makes this a silent no-op. Each write appends the content
        // plus a newline using the platform default charset, and failures are only logged.
        if (null != outputStream && null != content) {
            try {
                outputStream.write((content + "\n").getBytes());
            } catch (IOException e) {
                Log.e("QRTCDroid", "QNFileLogHelper e: " + e.getMessage());
            }
        }
    }

    private String getInfoFileName(String name) {
        String fileNmae = null;
        // Uses the first occurrence of .log, so abc.log gives abc-qnloginfo.log, and a name
        // without .log gives null.
        if (name == null || !name.contains(LOG_FILE_SUFFIX)) {
            return null;
        }
        int index = name.indexOf(LOG_FILE_SUFFIX);
        if (-1 < index) {
            fileNmae = name.substring(0, index) + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX;
        }
        return fileNmae;
    }

    class FileComparator implements Comparator<File> {
        private FileComparator() {}

        @Override
        public int compare(File file1, File file2) {
            // Orders by ascending last-modified time, so the oldest file comes first.
            return Long.compare(file1.lastModified(), file2.lastModified());
        }
    }
}
