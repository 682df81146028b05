/*
 * Connects a native crash-capture library to Java reporting. A single shared instance loads the
 * library in init, passes device and app details plus fixed dump limits to nativeInit, and keeps
 * the Context. Native code then calls the static crashCallback or traceCallback with a dump file
 * path; each parses that file into key-value pairs and passes them to ReportBuilder along with the
 * stored Context. notifyJavaCrashed reaches native code only after nativeInit has succeeded.
 */
package com.qiniu.droid.qcrash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("StaticFieldLeak")
/* package */ class NativeCrashHandler {
    /**
     * Created eagerly; the static callbacks reach the Context through this instance, so init must
     * run on it first.
     */
    private static final NativeCrashHandler instance = new NativeCrashHandler();
    private boolean nativeInitialized = false;
    private Context context;

    private NativeCrashHandler() {
    }

    /* package */ static NativeCrashHandler getInstance() {
        return instance;
    }

    private native static int nativeInit(
            int androidSdkVersion,
            String androidRelease,
            String androidDeviceId,
            String androidManufacturer,
            String androidBrand,
            String androidModel,
            String androidFingerPrint,
            String packageName,
            String packageVersion,
            String nativeLibraryDir,
            String dumpRoot,
            boolean enableSignalHandler,
            boolean enableAbortHandler,
            int javaStackDepthMax,
            int nativeStackDepthMax,
            int logLengthMax,
            boolean enableLogcatSystem,
            boolean enableLogcatEvents,
            boolean enableLogcatMain,
            boolean enableLogcatRadio,
            boolean enableDumpElfHash,
            int maxNumDumpFiles,
            String[] ignoredBaseNames,
            boolean enableDumpProcessStatus,
            boolean enableDumpOtherThreads,
            int maxNumOtherThreads,
            int javaStackDepthMaxInOtherThread,
            int nativeStackDepthMaxInOtherThread,
            boolean enableFdDump,
            boolean enableMemoryDump);

    private native static void nativeTestCrash(int type);

    private native static void nativeNotifyJavaCrashed();

    /**
     * Returns the frames of the first matching thread, one per line as "    at frame". With
     * isMainThread true, only a thread named exactly "main" matches. Otherwise any thread whose
     * name contains threadName matches, so "worker" matches "pool-worker-1". Returns null when
     * nothing matches or listing threads fails.
     */
    static private String getStackTraceByThreadName(boolean isMainThread, String threadName) {
        try {
            /* get current stacktrace */
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                Thread thread = entry.getKey();
                // Skips threads that meet neither rule; the map's iteration order is not defined,
                // so among several matches the chosen one is not fixed.
                if (!(isMainThread && thread.getName().equals("main")) && (isMainThread || !thread.getName().contains(threadName))) {
                    continue;
                }

                StringBuilder stacktraceBuilder = new StringBuilder();
                for (StackTraceElement e : entry.getValue()) {
                    stacktraceBuilder.append("    at ").append(e.toString()).append("\n");
                }

                return stacktraceBuilder.toString();
            }
        } catch (Exception e) {
            CrashLogger.error("NativeCrashHandler", "getStacktraceByThreadName failed " + e);
        }

        return null;
    }

    /**
     * Builds a report from the native dump at logPath, adding the Java stack of the crashing
     * thread when asked; emergency is not read here.
     */
    @SuppressWarnings("unused")/* must use in c */
    final static private void crashCallback(
            String logPath,
            String emergency,
            boolean dumpJavaStacktrace,
            boolean isMainThread,
            String threadName) {
        /* parse tombstone file to kv map */
        Map<String, String> reportMap = new HashMap<>();
        try {
            // On a parse failure the map stays empty, and a report is still built without the
            // dump's fields.
            reportMap = TombstoneParser.parse(logPath);
        } catch (Exception e) {
            CrashLogger.error("NativeCrashHandler", "crashCallback Tombstone parse failed, " + e);
        } finally {
            /* delete crashFile */
            new File(logPath).delete();
        }

        /* optionally add the java stacktrace of the matching thread */
        String javaStacktrace = null;
        if (dumpJavaStacktrace) {
            javaStacktrace = getStackTraceByThreadName(isMainThread, threadName);
        }

        ReportBuilder reportBuilder = new ReportBuilder(NativeCrashHandler.getInstance().context);
        reportBuilder.addAllCustomData(reportMap);
        if (javaStacktrace != null) {
            reportBuilder.addCustomData("java stacktrace", javaStacktrace);
        }
        reportBuilder.build();
    }

    /**
     * Unlike crashCallback, this may skip reporting, and it does not delete the dump file itself.
     */
    @SuppressWarnings("unused")
    static private void traceCallback(
            String logPath,
            String emergency) {
        if (TextUtils.isEmpty(logPath)) {
            return;
        }

        NativeCrashHandler instance = NativeCrashHandler.getInstance();
        if (!Util.shouldReportTrace(instance.context)) {
            // When trace reporting is off, the file goes to FileManager instead of being parsed.
            FileManager.getInstance().recycleFile(new File(logPath));
            return;
        }

        Map<String, String> reportMap = new HashMap<>();
        try {
            reportMap = TombstoneParser.parse(logPath);
        } catch (Exception e) {
            CrashLogger.warn("NativeCrashHandler", "traceCallback Tombstone parse failed " + e);
        }
        new ReportBuilder(instance.context).addAllCustomData(reportMap).build();
    }

    /**
     * Failure to load the library or to register natively is logged or ignored and leaves
     * nativeInitialized false, so notifyJavaCrashed then does nothing.
     */
    void init(Context context, String soDir) {
        try {
            if (soDir == null) {
                CrashLogger.info("NativeCrashHandler", "load qcrash.so");
                System.loadLibrary("qcrash");
            } else {
                CrashLogger.info("NativeCrashHandler", "load qcrash.so, soDir = " + soDir);
                // soDir is joined directly to the file name, so it must end with a separator:
                // "/data/libs/" gives "/data/libs/libqcrash.so".
                System.load(soDir + "libqcrash.so");
            }
        } catch (Throwable t) {
            CrashLogger.warn("NativeCrashHandler", "load failed " + t);
            return;
        }

        // Set before nativeInit so the Context is already in place for any callback made once the
        // native handler is registered.
        this.context = context;
        try {
            // Arguments must match the native signature in order; every boolean is true, and the
            // dump root is FileManager's log directory.
            int res = nativeInit(Build.VERSION.SDK_INT,
                    Build.VERSION.RELEASE,
                    Util.getDeviceId(),
                    Build.MANUFACTURER,
                    Build.BRAND,
                    Build.MODEL,
                    Build.FINGERPRINT,
                    context.getPackageName(),
                    Util.getAppVersion(context),
                    context.getApplicationInfo().nativeLibraryDir,
                    FileManager.getInstance().getLogDir().getAbsolutePath(),
                    true,
                    true,
                    50,
                    50,
                    200,
                    true,
                    true,
                    true,
                    true,
                    true,
                    5,
                    Constants.ignoredBaseNames,
                    true,
                    true,
                    50,
                    50,
                    200,
                    true,
                    true);
            // Only 0 counts as success; any other value returns without logging.
            if (res != 0) {
                return;
            }
            nativeInitialized = true;
        } catch (Throwable t) {
            CrashLogger.error("NativeCrashHandler", "NativeHandler init failed " + t);
        }
    }

    /**
     * A no-op if the library failed to load or nativeInit did not return 0.
     */
    void notifyJavaCrashed() {
        if (nativeInitialized) {
            nativeNotifyJavaCrashed();
        }
    }
}
