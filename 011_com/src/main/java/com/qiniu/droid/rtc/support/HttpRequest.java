/*
 * Sends one HTTP request with HttpURLConnection and returns the response body as a string, leaving
 * the outcome in errorCode and errorMessage for the caller to read after send returns. Before
 * connecting, send maps the stored url through a server-url helper and, when a DNS manager is
 * available and the host is not an IP literal, appends the first resolved address as an "ip" query
 * parameter. A POST body is written as UTF-8, optionally gzip-compressed, and only status 200
 * counts as success.
 */
package com.qiniu.droid.rtc.support;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.Domain;
import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.utils.Logger;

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
import java.util.zip.GZIPOutputStream;

public class HttpRequest {
    private final String method;
    private final String url;
    private final String body;
    /**
     * A null contentType makes send use "text/plain; charset=utf-8".
     */
    private String contentType = null;
    private String contentEncoding = null;

    private int errorCode;
    private String errorMessage;

    public HttpRequest(String method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /**
     * Returns the body on 200 with errorCode 0, otherwise null with errorCode 20107 for any other
     * status, 20105 for a timeout and 20106 for other I/O errors; connect and read each time out
     * after 3000 ms, and gzip only matters for POST.
     */
    public String send(boolean gzip) {
        String ret = null;
        try {
            URL url = new URL(appendResolvedIp(com.qiniu.droid.rtc.util.HttpRequest.toServerUrl(this.url)));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // A null body becomes an empty array, so a POST without a body gets a fixed length of
            // 0 and writes nothing.
            byte[] requestBytes = new byte[0];
            if (body != null) {
                requestBytes = body.getBytes("UTF-8");
            }

            conn.setRequestMethod(method);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);

            if (method.equals("POST")) {
                conn.setDoOutput(true);
                // the compressed length is not known in advance
                if (!gzip) {
                    conn.setFixedLengthStreamingMode(requestBytes.length);
                }
            }

            if (contentType == null) {
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            } else {
                conn.setRequestProperty("Content-Type", contentType);
            }

            if (contentEncoding != null) {
                conn.setRequestProperty("Content-Encoding", contentEncoding);
            }

            // send request
            if (method.equals("POST") && requestBytes.length > 0) {
                OutputStream out = conn.getOutputStream();
                // The whole body is compressed in memory before writing; the Content-Encoding
                // header is not added here and has to come from setContentEncoding.
                if (gzip) {
                    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                    GZIPOutputStream gzipOut = new GZIPOutputStream(compressed);
                    gzipOut.write(requestBytes);
                    gzipOut.close();
                    out.write(compressed.toByteArray());
                } else {
                    out.write(requestBytes);
                }
                out.flush();
                out.close();
            }

            // get response
            int responseCode = conn.getResponseCode();
            // Only exactly 200 is success; 201 or 204 go to the error branch and return null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                errorCode = 0;
                InputStream in = conn.getInputStream();
                ret = this.readStream(in);
                in.close();
            } else {
                String errorInfo;
                InputStream errorStream = conn.getErrorStream();
                if (null != errorStream) {
                    errorInfo = readStream(errorStream);
                    errorStream.close();
                } else {
                    // getErrorStream returns null when the server sent no error body, so a fixed
                    // message with the request url is used.
                    errorInfo = "NO ERROR RESPONSE FOR " + this.url;
                }
                errorCode = 20107;
                errorMessage = errorInfo;
                Logger.error("HttpConnection", "sendHttpMessage: response code = " + responseCode + ", response = " + errorInfo);
            }
            conn.disconnect();
        } catch (SocketTimeoutException e) {
            errorCode = 20105;
            // The local url is scoped to the try block, so here url is the stored field, the
            // address before mapping and IP appending.
            errorMessage = e.getMessage() + " to " + url;
            Logger.error("HttpConnection", "SocketTimeoutException: " + e.getMessage() + " to " + url);
        } catch (IOException e) {
            errorCode = 20106;
            errorMessage = e.getMessage();
            Logger.error("HttpConnection", "IOException: " + e.getMessage());
        }
        return ret;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private String readStream(InputStream in) {
        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // stream as one token; an empty stream gives "".
        java.util.Scanner s = new java.util.Scanner(in).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private String appendResolvedIp(String url) {
        try {
            URI uri = new URI(url);
            if (RtcCore.getDnsManager() != null && !DnsManager.validIP(uri.getHost())) {
                try {
                    InetAddress[] addresses = RtcCore.getDnsManager().queryInetAdress(new Domain(uri.getHost()));
                    if (addresses.length > 0) {
                        // append ip to url
                        String targetUrl = url;
                        if (uri.getQuery() == null) {
                            targetUrl += ("?ip=" + addresses[0].toString().substring(1));
                        } else {
                            targetUrl += ("&ip=" + addresses[0].toString().substring(1));
                        }
                        return targetUrl;
                    }
                } catch (IOException e1) {
                    Logger.warn("HttpConnection", "DnsManager query inet address failed");
                }
            }
        } catch (URISyntaxException e) {
            Logger.warn("HttpConnection", "DnsManager query inet address failed");
        }
        return url;
    }
}
