/*
 * Exercises the log file helper end to end against the local server from ServerRule: a line is
 * logged, its file is found, then it is uploaded by name or by path. logUntilWritten and
 * logFileWith make sure the line sits in a fresh file first, and report and callback turn the
 * asynchronous result into one string such as "ok name" or "error name message". That string is
 * checked together with what the server received and whether the files still exist.
 */
package com.qiniu.droid.rtc;

import static com.qiniu.droid.rtc.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qiniu.droid.rtc.util.RtcLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final QNFileLogHelper helper = QNFileLogHelper.getInstance();

    /**
     * The single-argument call restores plain file logging, so the next test does not inherit the
     * extra argument the upload test passes.
     */
    @After
    public void tearDown() {
        QNRTC.deinit();
        QNRTC.setLogFileEnabled(true);
    }

    @Test
    public void uploadSendsTheLinesAndDeletesTheFiles() throws Exception {
        String name = logUntilWritten("upload me");
        File log = new File(helper.getLogDir(), name);
        // The info file is named after the log file, for example "a.log" becomes
        // "a-qnloginfo.log".
        File info = new File(helper.getLogDir(), name.replace(".log", "-qnloginfo.log"));
        assertTrue(info.exists());
        // Lines logged after the upload open a new file; named by the second, it would take the
        // uploaded one's name here.
        QNRTC.setLogFileEnabled(true, "after");

        // The success callback passes back the same file name that was reported.
        assertEquals("ok " + name, report(name));
        List<LocalServer.Received> uploads = rule.server.getLogUploads();
        assertEquals(1, uploads.size());
        // The upload must carry a token that this server issued, so uploads that skip the token
        // step fail here.
        assertTrue(rule.server.getIssuedTokens().contains(uploads.get(0).param("token")));
        // The body is a JSON array, and its first item describes the uploaded file.
        JSONObject item = new org.json.JSONArray(uploads.get(0).body).getJSONObject(0);
        assertEquals(name, item.getString("origin"));
        // The info lines come first, then the log lines.
        assertTrue(item.getString("raw").startsWith("{\"bundle_id\""));
        assertTrue(item.getString("raw").contains("upload me"));
        // Deleted right after the callback, on the helper's thread.
        await(() -> !log.exists() && !info.exists());
    }

    @Test
    public void refusedUploadKeepsTheFileAndReportsTheError() throws Exception {
        String name = logUntilWritten("keep me");
        // From here the server turns down uploads, so the report must take the error path.
        rule.server.refuseUploads(true);

        String result = report(name);
        // The result is passed as the failure message, so a mismatch shows what came back.
        assertTrue(result, result.startsWith("error " + name + " Upload error : ") && result.contains("uploads refused"));
        // A failed upload leaves the log file where it was.
        assertTrue(new File(helper.getLogDir(), name).exists());
        assertTrue(rule.server.getLogUploads().isEmpty());
    }

    @Test
    public void uploadByPathSendsAnyFileAndKeepsIt() throws Exception {
        QNRTC.init(RuntimeEnvironment.getApplication(), new QNRTCSetting(), device -> { });
        // The file lies in the cache dir, outside the helper's log dir, to show that any path is
        // accepted.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "app.log");
        Files.write(file.toPath(), "app line\n".getBytes(StandardCharsets.UTF_8));
        CompletableFuture<String> result = new CompletableFuture<>();
        helper.reportLogFileByPath(file.getPath(), callback(result));

        // The callback names the file by its name only, not by the full path that was given.
        assertEquals("ok app.log", result.get(10, TimeUnit.SECONDS));
        // raw equals the file content exactly, so no info lines are put in front of it here,
        // unlike an upload by name.
        assertEquals("app line\n", new org.json.JSONArray(rule.server.getLogUploads().get(0).body).getJSONObject(0).getString("raw"));
        // An upload by path leaves the file in place.
        assertTrue(file.exists());
    }

    /** Logs a line after init and returns the name of the log file once the line is in it. */
    private String logUntilWritten(String line) throws Exception {
        // File logging must be on before init for the line to be written to a file.
        QNRTC.setLogFileEnabled(true);
        QNRTC.init(RuntimeEnvironment.getApplication(), new QNRTCSetting(), device -> { });
        // The helper is one per process and keeps the file it has open, which lies in an earlier
        // test's files dir (Robolectric gives each test its own): on its thread, have it close it
        // so that the next line opens a new one.
        Field handler = QNFileLogHelper.class.getDeclaredField("mLogHelperHandler");
        handler.setAccessible(true);
        // releaseStream is private, so it is reached through reflection, as the handler field is.
        Method releaseStream = QNFileLogHelper.class.getDeclaredMethod("releaseStream");
        releaseStream.setAccessible(true);
        ((android.os.Handler) handler.get(helper)).post(() -> {
            try {
                releaseStream.invoke(helper);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        RtcLog.info(line);
        // The line is written asynchronously, so its file is waited for instead of read straight
        // away.
        return logFileWith(line);
    }

    /** Waits for the line to reach the newest log file and returns that file's name. */
    static String logFileWith(String line) throws InterruptedException {
        QNFileLogHelper helper = QNFileLogHelper.getInstance();
        // A one-element array lets the lambda hand the name it found back out of await.
        String[] name = new String[1];
        await(() -> {
            List<String> files = helper.getLogFiles();
            // The last entry of the list is taken; null stands for no files yet and keeps the
            // polling going.
            name[0] = files == null || files.isEmpty() ? null : files.get(files.size() - 1);
            try {
                return name[0] != null && new String(Files.readAllBytes(new File(helper.getLogDir(), name[0]).toPath()),
                        StandardCharsets.UTF_8).contains(line);
            } catch (java.io.IOException e) {
                // A read that fails, for example while the file is still being made, counts as not
                // yet written and is tried again.
                return false;
            }
        });
        return name[0];
    }

    static String report(String name) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        QNFileLogHelper.getInstance().reportLogFile(name, callback(result));
        // Waits at most 10 seconds; a callback that never comes fails the test with a timeout.
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Both outcomes complete the same future, and the prefix tells them apart, so one assertEquals
     * checks the outcome and the path together.
     */
    private static QNFileLogHelper.LogReportCallback callback(CompletableFuture<String> result) {
        return new QNFileLogHelper.LogReportCallback() {
            @Override
            public void onReportSuccess(String filePath) {
                result.complete("ok " + filePath);
            }

            @Override
            public void onReportError(String filePath, String message) {
                result.complete("error " + filePath + " " + message);
            }
        };
    }
}
