/*
 * Sends one HTTP request and returns the response body, recording an error code and message when
 * it fails. send first rewrites the URL through toServerUrl, then resolveUrl appends a resolved IP
 * as a query parameter when a DNS manager exists, then writes the optional body, plain or gzipped,
 * and reads either the success or the error stream. contentType and contentEncoding are read when
 * send runs, so they take effect only if set before the call.
 */
package com.qiniu.droid.rtc.util;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.Domain;
import com.qiniu.droid.rtc.core.RtcCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

/**
 * HTTP请求简单封装
 */
public final class HttpRequest {
    /**
     * HTTP请求类型
     */
    private final String method;
    /**
     * 请求Url地址
     */
    private final String url;
    /**
     * HTTP请求体
     */
    private final String body;
    /**
     * 错误码
     */
    private int errorCode;
    /**
     * 错误信息
     */
    public String errorMessage;
    /**
     * 内容类型
     */
    public String contentType;
    /**
     * 内容编码
     */
    public String contentEncoding;

    public HttpRequest(String method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    /**
     * 发送HTTP消息
     *
     * @return String
     */
    public final String send(boolean gzip) {
        // Stays null unless the server answers 200, so a null return means failure and
        // errorMessage holds the reason.
        String content = null;

        try {
            // The override applies before DNS resolution, so the lookup uses the host of the
            // overriding base URL.
            URL url = new URL(resolveUrl(toServerUrl(this.url)));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A null body becomes an empty array, so the write step below is skipped for it.
            byte[] postData = new byte[0];

            if (this.body != null) {
                postData = this.body.getBytes("UTF-8");
            }

            conn.setRequestMethod(method);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            // Connect and read each time out after 3000 ms; a timeout lands in the
            // SocketTimeoutException branch below.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            boolean doOutput = false;

            if (method.equals("POST")) {
                doOutput = true;
                conn.setDoOutput(true);
                // Fixed-length mode is sized from the uncompressed body, so it is set only when
                // the body is sent as is; gzip sends without a declared length.
                if (!gzip) {
                    conn.setFixedLengthStreamingMode(postData.length);
                }
            }

            if (null == contentType) {
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            } else {
                conn.setRequestProperty("Content-Type", contentType);
            }

            // The gzip flag alone adds no Content-Encoding header; only this field does.
            if (null != contentEncoding) {
                conn.setRequestProperty("Content-Encoding", contentEncoding);
            }

            if (doOutput && postData.length > 0) {
                OutputStream os = conn.getOutputStream();
                // The whole body is compressed in memory, and closing the GZIP stream writes its
                // trailer before the bytes are sent.
                if (gzip) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                    gzipOutputStream.write(postData);
                    gzipOutputStream.close();
                    os.write(byteArrayOutputStream.toByteArray());
                } else {
                    os.write(postData);
                }
                os.flush();
                os.close();
            }

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                errorCode = 0;
                InputStream is = conn.getInputStream();
                content = readStream(is);
                is.close();
            } else {
                InputStream es = conn.getErrorStream();
                String errorResponse;
                if (es != null) {
                    errorResponse = readStream(es);
                    es.close();
                } else {
                    errorResponse = "NO ERROR RESPONSE FOR " + this.url;
                }
                errorCode = 20107;
                errorMessage = errorResponse;
                RtcLog.error("sendHttpMessage: response code = " + responseCode + ", response = " + errorResponse);
            }
            conn.disconnect();
        } catch (SocketTimeoutException ste) {
            errorCode = 20105;
            errorMessage = ste.getMessage() + " to " + this.url;
            RtcLog.error("SocketTimeoutException: " + ste.getMessage() + " to " + this.url);
        } catch (IOException ie) {
            errorCode = 20106;
            errorMessage = ie.getMessage();
            RtcLog.error("IOException: " + ie.getMessage());
        }

        return content;
    }

    /**
     * The \\A delimiter matches only at input start, so the single token is the whole stream in
     * the platform default charset; an empty stream yields "".
     */
    private static String readStream(final InputStream in) {
        Scanner s = new Scanner(in).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * With the system property "rtcsdk.serverBaseUrl" set (e.g. "http://127.0.0.1:8080"), the
     * scheme and host of the URL are replaced by it and path and query are kept, so every service
     * the SDK calls is served from that base. Unset, the URL is returned as is.
     */
    public static String toServerUrl(String url) {
        String base = System.getProperty("rtcsdk.serverBaseUrl");
        if (base == null || base.isEmpty()) {
            return url;
        }
        try {
            URI uri = new URI(url);
            return base + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (URISyntaxException e) {
            return url;
        }
    }

    /**
     * Appends the first resolved address as an ip query parameter, using ? or & by whether a query
     * exists; an IP host, no DNS manager, no addresses or a failed lookup leave the URL unchanged.
     */
    private static String resolveUrl(String url) {
        try {
            URI uri = new URI(url);
            if (RtcCore.getDnsManager() != null && !DnsManager.validIP(uri.getHost())) {
                InetAddress[] ips;
                try {
                    ips = RtcCore.getDnsManager().queryInetAdress(new Domain(uri.getHost()));
                } catch (IOException e) {
                    RtcLog.warn("DnsManager query inet address failed");
                    return url;
                }

                if (ips.length > 0) {
                    url += uri.getQuery() == null ? "?ip=" : "&ip=";
                    // InetAddress.toString() has the form host/address; substring(1) drops the
                    // first character, the slash when the host part is empty.
                    url += ips[0].toString().substring(1);
                }
            }
        } catch (URISyntaxException e) {
            RtcLog.warn("DnsManager query inet address failed");
        }
        return url;
    }
}
