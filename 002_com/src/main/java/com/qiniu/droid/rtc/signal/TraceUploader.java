/*
 * Builds small JSON trace records of peer connection events and, when enabled, posts each one by
 * HTTP on a background task. The static helpers turn session descriptions, tracks and streams into
 * JSON fragments that callers pass to addRawEvent. addEvent instead wraps plain text as a JSON
 * string. Each event is sent as a one-element JSON array in a POST, with a PCToken header made
 * from the SHA-1 of its id and time. A failed upload is logged or printed and then dropped.
 */
package com.qiniu.droid.rtc.signal;

import android.os.AsyncTask;

import com.qiniu.droid.rtc.util.HttpRequest;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.Logging;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

class TraceUploader {
    /**
     * One trace record; its four fields go straight into the JSON body and are not escaped here.
     */
    private static class TraceEvent {
        private String method; // event type
        private String id; // pc object id
        private String args; // argument
        private long time;

        public TraceEvent(String method, String pc, long time, String args) {
            this.method = method;
            this.id = pc;
            this.time = time;
            this.args = args;
        }

        /**
         * method and id are quoted, time is a bare number and args is inserted as is, so args must
         * already be a JSON value; "m", "pc1", 5, "\"x\"" gives
         * {"method":"m","id":"pc1","time":5,"args":"x"}.
         */
        public String toJson() {
            StringBuilder buf = new StringBuilder();
            buf.append("{")
                    .append("\"method\":").append("\"").append(method).append("\"")
                    .append(",")
                    .append("\"id\":").append("\"").append(id).append("\"")
                    .append(",")
                    .append("\"time\":").append(time)
                    .append(",")
                    .append("\"args\":").append(args)
                    .append("}");
            return buf.toString();
        }

        /**
         * The upload body is this single record wrapped in brackets, so the server receives an
         * array of one.
         */
        public String toJsonArray() {
            StringBuilder buf = new StringBuilder();
            buf.append("[")
                    .append(toJson())
                    .append("]");
            return buf.toString();
        }
    }

    /**
     * When false, upload does nothing and events are dropped without any log.
     */
    private boolean enabled = false;

    public TraceUploader(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Each event gets its own AsyncTask; events are not batched or retried.
     */
    private void upload(TraceEvent event) {
        if (enabled) {
            new UploadTask(event).execute();
        }
    }

    /**
     * Drops every carriage return and turns each newline into a backslash and n, so the SDP fits
     * in one JSON string; "v=0\r\no=-" becomes "v=0\\no=-".
     */
    static String descriptionToJson(SessionDescription description) {
        StringBuilder buf = new StringBuilder();
        buf.append("{")
                .append("\"type\":").append("\"").append(description.type.name()).append("\"")
                .append(",")
                .append("\"sdp\":").append("\"").append(description.description.replace("\r", "").replace("\n", "\\n")).append("\"")
                .append("}");
        return buf.toString();
    }

    /**
     * A null array gives an empty list and so "streams":[]; each stream adds its getId().
     */
    static String trackStreamsToJson(String track, MediaStream[] streams) {
        List<String> streamNameList = new ArrayList<>();
        if (streams != null) {
            for (MediaStream stream : streams) {
                streamNameList.add(stream.getId());
            }
        }
        return trackToJson(track, streamNameList);
    }

    /**
     * Names are joined with commas, each wrapped in quotes, and a null or empty list gives [].
     * Names x and y give {"track":"t","streams":["x","y"]}.
     */
    static String trackToJson(String track, List<String> streams) {
        StringBuilder streamBuf = new StringBuilder();
        streamBuf.append("[");
        boolean first = true;
        if (streams != null) {
            for (String stream : streams) {
                // A comma goes before every name but the first, so one name x gives ["x"] with no
                // stray comma.
                if (!first) {
                    streamBuf.append(",");
                }
                first = false;
                streamBuf.append("\"").append(stream).append("\"");
            }
        }
        streamBuf.append("]");

        StringBuilder buf = new StringBuilder();
        buf.append("{")
                .append("\"track\":").append("\"").append(track).append("\"")
                .append(",")
                .append("\"streams\":").append(streamBuf.toString())
                .append("}");
        return buf.toString();
    }

    /**
     * Quotes whatever stream.toString() returns as the single value of "streams".
     */
    static String streamToJson(MediaStream stream) {
        StringBuilder buf = new StringBuilder();
        buf.append("{")
                .append("\"streams\":").append("\"").append(stream.toString()).append("\"")
                .append("}");
        return buf.toString();
    }

    /**
     * Quotes args so that plain text becomes a JSON string; use addRawEvent for args that are
     * already JSON.
     */
    void addEvent(String method, String id, long time, String args) {
        TraceEvent event = new TraceEvent(method, id, time, "\"" + args + "\"");
        upload(event);
    }

    /**
     * args must already be valid JSON, such as the output of descriptionToJson or trackToJson.
     */
    void addRawEvent(String method, String pc, long time, String args) {
        TraceEvent event = new TraceEvent(method, pc, time, args);
        upload(event);
    }

    private static class UploadTask extends AsyncTask<String, String, Void> {
        TraceEvent event;

        UploadTask(TraceEvent event) {
            this.event = event;
        }

        /**
         * params is ignored; all input comes from the stored event, and the method always returns
         * null.
         */
        protected Void doInBackground(String... params) {
            String URL = "http://trace.example/v1/pctrace?pc=";
            HttpURLConnection urlConnection = null;
            int code;
            try {
                // The token hashes id and time joined as text, so id "pc1" with time 5 hashes
                // "pc15".
                String encodedPc = sha1(event.id + event.time);
                urlConnection = (HttpURLConnection) request("POST",
                        HttpRequest.toServerUrl(URL + event.id),
                        encodedPc,
                        "application/json",
                        event.toJsonArray());
                // Reading the status waits for the server reply; any code but 200 is logged with
                // the response message.
                code = urlConnection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    Logging.e("QosTraceUpload", "upload fail, code: " + code + ", response: " + urlConnection.getResponseMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block disconnects whether or not the request worked.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first: the loop body runs for i 0 and
     * then 1. Byte 0xA3 gives "a" for 10, then "3". Masking with 0xF after the shift keeps
     * negative bytes in 0 to 15.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            int value = (b >>> 4) & 0xF;
            int i = 0;
            do {
                if (0 <= value && value <= 9)
                    builder.append((char) ('0' + value));
                else
                    builder.append((char) ('a' + (value - 10)));
                value = b & 0xF;
            } while (i++ < 1);
        }
        return builder.toString();
    }

    /**
     * Encodes the text as UTF-8 and hashes it with SHA-1; the 20-byte digest becomes 40 hex
     * digits.
     */
    private static String sha1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        byte[] sha1hash;
        byte[] utf8 = text.getBytes("UTF-8");
        md = MessageDigest.getInstance("SHA-1");
        md.update(utf8, 0, utf8.length);
        sha1hash = md.digest();
        return toHex(sha1hash);
    }

    /**
     * Opens a connection, writes the body as UTF-8 and returns the connection so the caller can
     * read its status.
     */
    private static URLConnection request(String method, String url, String token, String contentType, String body) throws IOException {
        URL urlConnection = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) urlConnection.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(!method.equals("GET"));

        // Method and headers must be set before getOutputStream, since that opens the connection
        // and HttpURLConnection rejects such changes later.
        connection.setRequestMethod(method);
        connection.setRequestProperty("PCToken", token);
        connection.setRequestProperty("Content-Type", contentType);

        OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "utf-8"));

        writer.write(body);
        writer.flush();
        // Closing the writer flushes the encoded bytes into the buffered stream before the stream
        // itself is closed.
        writer.close();
        outputStream.close();

        connection.connect();
        return connection;
    }
}
