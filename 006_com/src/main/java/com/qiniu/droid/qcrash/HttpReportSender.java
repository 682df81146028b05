/*
 * Posts a prepared report string to a URL and yields the HTTP status code, either directly through
 * send or through call so it can run as a Callable.
 */
package com.qiniu.droid.qcrash;

import com.qiniu.droid.rtc.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class HttpReportSender implements Callable {
    private String reportData;
    private String reportUrl;

    public HttpReportSender(String reportData, String reportUrl) {
        this.reportData = reportData;
        this.reportUrl = reportUrl;
    }

    public Integer send() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(reportUrl).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("x-log-apiversion", "0.6.0");
        c.setRequestProperty("x-log-bodyrawsize", "1234");

        PrintWriter writer = new PrintWriter(new BufferedOutputStream(c.getOutputStream()));
        writer.write(reportData);
        writer.flush();
        // The whole body must be written and closed before getResponseCode, which completes the
        // exchange and waits for the reply.
        writer.close();

        int responseCode = c.getResponseCode();
        Logger.info("HttpSender", "HttpSender call success, responseCode = " + responseCode);
        c.disconnect();
        // Any status is returned, not only 200, so callers decide what counts as success;
        // connection and I/O errors propagate as exceptions.
        return responseCode;
    }

    @Override
    public Object call() throws Exception {
        return send();
    }
}
