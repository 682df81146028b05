/*
 * Resends reports saved earlier. A background thread walks FileManager's report files, unwraps
 * each file's first log entry, strips its target URL and posts the rest to that URL. A file is
 * deleted only when the post succeeds.
 */
package com.qiniu.droid.qcrash;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispose crash files left over from crashes
 */
/* package */ class StartupReportProcessor {

    StartupReportProcessor() {
    }

    /**
     * Send old report asynchronously
     */
    /* package */ void sendReports() {
        // Files are handled in turn on one new thread; a failure on one file is logged and the
        // loop moves on to the next.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (File file : FileManager.getInstance().getReportFiles()) {
                    try {
                        /* read old report */
                        BufferedReader r = new BufferedReader(new FileReader(file));
                        // Only the file's first line is read, and only the first element of its
                        // "__logs__" array is kept; any other elements are dropped.
                        JSONObject report = new JSONObject(r.readLine()).getJSONArray("__logs__").getJSONObject(0);

                        /* take the report url out of the report and wrap the rest */
                        String reportUrl = (String) report.remove("report_url");
                        // For example, {"__logs__":[{"report_url":"u","k":1}]} is sent to u as
                        // {"__logs__":[{"k":1}]}.
                        JSONArray logsArray = new JSONArray().put(report);
                        JSONObject logs = new JSONObject().put("__logs__", logsArray);
                        String reportJson = logs.toString();


                        /* push to url */
                        if (reportUrl != null) {
                            int responseCode;
                            if ((responseCode = new HttpReportSender(reportJson, reportUrl).send()) == 200) {
                                CrashLogger.info("ApplicationStartupProcessor", "sendReport" + file.getName() + " success");
                                // Only a 200 response deletes the file; any other code, a missing
                                // URL or an exception leaves it in place for a later call.
                                file.delete();
                            } else {
                                CrashLogger.warn("ApplicationStartupProcessor", "sendReport " + file.getName() + " failed, responseCode = " + responseCode);
                            }
                        } else {
                            CrashLogger.warn("ApplicationStartupProcessor", "sendReport failed," + file.getName() + " not found report_url");
                        }
                    } catch (Exception e) {
                        CrashLogger.warn("ApplicationStartupProcessor", "sendReport " + file.getName() + " failed " + e);
                    }
                }
            }
        }).start();
    }
}
