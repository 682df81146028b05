/*
 * Stand-in for the AI service the AI plug-in posts to (/dora-sdk/api/<name>), part of LocalServer.
 * Every answer is the {"request_id", "response"} envelope with what can be read from the request:
 * the JPEG's size (from its SOF marker), counts, code lengths, the text; no image content is
 * recognised. The Authorization header must be present. Images given by URL are read only from
 * this server's own /files/.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the AI calls that LocalServer routes here by API name: a blank, missing or "null"
 * Authorization header gives 401, and a nonzero failStatus overrides everything after that. The
 * body is parsed, unwrapped from a lone data/request/params/body key, and passed to one handler
 * per name; a handler's result goes into an envelope with a fresh id from nextId, and badJson
 * instead sends that envelope cut short. Handlers read only the request: JPEG sizes through
 * LocalServer.jpegSize, ID check digits, code lengths and text length. Codes from
 * face-actlive-session are kept in sessions for face-actlive-v2, and TTS audio is registered as a
 * LocalServer file.
 */
final class AiApi {
    private final LocalServer server;
    private final Random random = new Random();
    private final Map<String, JSONArray> sessions = new ConcurrentHashMap<>();
    volatile int failStatus;
    volatile boolean badJson;

    AiApi(LocalServer server) {
        this.server = server;
    }

    LocalServer.Answer handle(String api, Map<String, String> headers, String body) {
        String auth = headers.get("authorization");
        if (auth == null || auth.trim().isEmpty() || "null".equals(auth.trim())) {
            return LocalServer.Answer.error(401, "missing Authorization");
        }
        if (failStatus != 0) {
            return LocalServer.Answer.error(failStatus, "service failure set by the test");
        }
        Object in = unwrap(LocalServer.parseJson(body));
        if (in == null) {
            return LocalServer.Answer.error(400, "body is not JSON");
        }
        String requestId = server.nextId("req");
        JSONObject response;
        JSONObject o = in instanceof JSONObject ? (JSONObject) in : new JSONObject();
        switch (api) {
            case "general-ocr": response = ocr(o); break;
            case "ocr-idcard": response = idCard(o); break;
            case "face-detect-v2": response = faceDetect(o); break;
            case "face-compare-v2": response = faceCompare(in); break;
            case "face-hdphotoauth": response = photoAuth(o); break;
            case "face-actlive-session": response = actLiveSession(o, requestId); break;
            case "face-actlive-v2": response = actLive(o); break;
            case "voice-tts-v2": response = tts(o, requestId); break;
            default: return LocalServer.Answer.error(404, "no AI API " + api);
        }
        if (badJson) {
            return new LocalServer.Answer(200, "application/json", ("{\"request_id\": \"" + requestId
                    + "\", \"response\": {").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        JSONObject envelope = new JSONObject();
        LocalServer.put(envelope, "request_id", requestId);
        LocalServer.put(envelope, "response", response);
        return LocalServer.Answer.json(200, envelope);
    }

    /** The request model may wrap the inner JSON as {"data": inner} (or request/params/body). */
    private static Object unwrap(Object json) {
        if (json instanceof JSONObject && ((JSONObject) json).length() == 1) {
            JSONObject o = (JSONObject) json;
            for (String key : new String[]{"data", "request", "params", "body"}) {
                Object v = o.opt(key);
                if (v instanceof JSONObject || v instanceof JSONArray) {
                    return v;
                }
            }
        }
        return json;
    }

    /** Base64 (line breaks allowed, "data:...;base64," prefix allowed) to bytes, or null. */
    private static byte[] decode(String b64) {
        if (b64 == null || b64.isEmpty()) {
            return null;
        }
        int comma = b64.startsWith("data:") ? b64.indexOf(',') : -1;
        try {
            byte[] b = Base64.getMimeDecoder().decode(b64.substring(comma + 1));
            return b.length == 0 ? null : b;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** An image given as {image_type: BASE64|URL, image}: bytes, or null. */
    private byte[] image(JSONObject o) {
        String type = o.optString("image_type", "BASE64");
        String image = o.optString("image", null);
        if ("URL".equalsIgnoreCase(type)) {
            return image == null ? null : server.ownFile(image);
        }
        return decode(image);
    }

    private static JSONObject result(String codeKey, String msgKey, int code, String msg) {
        JSONObject r = new JSONObject();
        LocalServer.put(r, codeKey, code);
        LocalServer.put(r, msgKey, msg);
        return r;
    }

    private static JSONArray box(int x0, int y0, int x1, int y1) {
        return new JSONArray(Arrays.asList(new JSONArray(Arrays.asList(x0, y0)), new JSONArray(Arrays.asList(x1, y0)),
                new JSONArray(Arrays.asList(x1, y1)), new JSONArray(Arrays.asList(x0, y1))));
    }

    /**
     * In {"data.uri": data URI of a JPEG}; out OCRDetect {code, message, data:[{bbox, score, text,
     * line}]}: one line over the whole image, naming its size.
     */
    private JSONObject ocr(JSONObject in) {
        String uri = in.optString("data.uri", in.optString("image", null));
        byte[] img = decode(uri);
        if (img == null) {
            return result("code", "message", 400, "data.uri is missing or not base64");
        }
        int[] size = LocalServer.jpegSize(img);
        if (size == null) {
            return result("code", "message", 415, "image is not a JPEG (" + img.length + " bytes)");
        }
        JSONObject line = new JSONObject();
        LocalServer.put(line, "bbox", box(0, 0, size[0], size[1]));
        LocalServer.put(line, "score", 1.0);
        LocalServer.put(line, "text", "JPEG " + size[0] + "x" + size[1]);
        LocalServer.put(line, "line", 1);
        JSONArray data = new JSONArray();
        data.put(line);
        JSONObject r = result("code", "message", 0, "success");
        LocalServer.put(r, "data", data);
        LocalServer.put(r, "width", size[0]);
        LocalServer.put(r, "height", size[1]);
        return r;
    }

    /**
     * In {image, ref_side, ret_image, ret_portrait, enable_border_check, ...}; out QNIDCardDetect
     * {errorcode, errormsg, ocr_result{side}, warnmsg, image_result{idcard, portrait, idcard_bbox}}.
     */
    private JSONObject idCard(JSONObject in) {
        byte[] img = decode(in.optString("image", null));
        int[] size = img == null ? null : LocalServer.jpegSize(img);
        if (size == null) {
            return result("errorcode", "errormsg", img == null ? 400 : 415,
                    img == null ? "image is missing or not base64" : "image is not a JPEG");
        }
        String refSide = in.optString("ref_side", "Any");
        String side = "F".equalsIgnoreCase(refSide) || "B".equalsIgnoreCase(refSide) ? refSide.toUpperCase()
                : size[0] >= size[1] ? "F" : "B";
        JSONObject ocr = new JSONObject();
        LocalServer.put(ocr, "side", side);
        JSONArray warn = new JSONArray();
        if (size[0] < 640 || size[1] < 400) {
            warn.put("low resolution " + size[0] + "x" + size[1]);
        }
        double ratio = (double) Math.max(size[0], size[1]) / Math.min(size[0], size[1]);
        if (in.optBoolean("enable_border_check") && Math.abs(ratio - 1.58) > 0.2) {
            warn.put("card border incomplete");
        }
        JSONObject image = new JSONObject();
        LocalServer.put(image, "idcard_bbox", box(0, 0, size[0], size[1]));
        String b64 = Base64.getEncoder().encodeToString(img);
        if (in.optBoolean("ret_image")) {
            LocalServer.put(image, "idcard", b64);
        }
        if (in.optBoolean("ret_portrait")) {
            LocalServer.put(image, "portrait", b64);
        }
        JSONObject r = result("errorcode", "errormsg", 0, "success");
        LocalServer.put(r, "ocr_result", ocr);
        LocalServer.put(r, "warnmsg", warn);
        LocalServer.put(r, "image_result", image);
        return r;
    }

    /**
     * In {image_type, image, max_face_num, face_type, ...}; out {error_code, error_msg,
     * result{face_num, face_list:[{face_token, location, face_probability}]}}: one face, centred,
     * half the image, in any JPEG of at least 48x48.
     */
    private JSONObject faceDetect(JSONObject in) {
        byte[] img = image(in);
        int[] size = img == null ? null : LocalServer.jpegSize(img);
        if (size == null) {
            return result("error_code", "error_msg", img == null ? 400 : 415,
                    img == null ? "image missing or not served here" : "image is not a JPEG");
        }
        int faces = Math.min(in.optInt("max_face_num", 1), Math.min(size[0], size[1]) >= 48 ? 1 : 0);
        JSONArray list = new JSONArray();
        for (int i = 0; i < faces; i++) {
            JSONObject loc = new JSONObject();
            LocalServer.put(loc, "left", size[0] / 4);
            LocalServer.put(loc, "top", size[1] / 4);
            LocalServer.put(loc, "width", size[0] / 2);
            LocalServer.put(loc, "height", size[1] / 2);
            LocalServer.put(loc, "rotation", 0);
            JSONObject face = new JSONObject();
            LocalServer.put(face, "face_token", LocalServer.sha1Hex(Base64.getEncoder().encodeToString(img)));
            LocalServer.put(face, "location", loc);
            LocalServer.put(face, "face_probability", 1.0);
            list.put(face);
        }
        JSONObject res = new JSONObject();
        LocalServer.put(res, "face_num", faces);
        LocalServer.put(res, "face_list", list);
        LocalServer.put(res, "image_width", size[0]);
        LocalServer.put(res, "image_height", size[1]);
        JSONObject r = result("error_code", "error_msg", 0, "SUCCESS");
        LocalServer.put(r, "result", res);
        return r;
    }

    /**
     * In [captured, target], each {image_type: BASE64|URL, image, ...}; out {error_code, error_msg,
     * result{score, face_list}}: 100 for the same bytes, else the ratio of the two image areas
     * times the ratio of their aspect ratios, in percent.
     */
    private JSONObject faceCompare(Object in) {
        JSONArray arr = in instanceof JSONArray ? (JSONArray) in : null;
        if (arr == null || arr.length() != 2 || arr.optJSONObject(0) == null || arr.optJSONObject(1) == null) {
            return result("error_code", "error_msg", 400, "two images expected");
        }
        byte[][] imgs = new byte[2][];
        int[][] sizes = new int[2][];
        JSONArray list = new JSONArray();
        for (int i = 0; i < 2; i++) {
            imgs[i] = image(arr.optJSONObject(i));
            if (imgs[i] == null) {
                return result("error_code", "error_msg", 404, "image " + (i + 1) + " missing or not served here");
            }
            sizes[i] = LocalServer.jpegSize(imgs[i]);
            if (sizes[i] == null) {
                return result("error_code", "error_msg", 415, "image " + (i + 1) + " is not a JPEG");
            }
            JSONObject face = new JSONObject();
            LocalServer.put(face, "face_token", LocalServer.sha1Hex(Base64.getEncoder().encodeToString(imgs[i])));
            list.put(face);
        }
        double score;
        if (Arrays.equals(imgs[0], imgs[1])) {
            score = 100;
        } else {
            double a0 = (double) sizes[0][0] * sizes[0][1], a1 = (double) sizes[1][0] * sizes[1][1];
            double r0 = (double) sizes[0][0] / sizes[0][1], r1 = (double) sizes[1][0] / sizes[1][1];
            score = 100 * Math.min(a0, a1) / Math.max(a0, a1) * Math.min(r0, r1) / Math.max(r0, r1);
        }
        JSONObject res = new JSONObject();
        LocalServer.put(res, "score", Math.round(score * 100) / 100.0);
        LocalServer.put(res, "face_list", list);
        JSONObject r = result("error_code", "error_msg", 0, "SUCCESS");
        LocalServer.put(r, "result", res);
        return r;
    }

    /**
     * In {session_id, realname, idcard, photo_b64}; the 18-character ID number's check digit is
     * verified (ISO 7064 MOD 11-2). Out {error_code, error_msg, result{session_id, score}}, the
     * score growing with the photo's shorter side up to 480 px.
     */
    private JSONObject photoAuth(JSONObject in) {
        String name = in.optString("realname", "").trim();
        String id = in.optString("idcard", "").trim();
        if (name.isEmpty()) {
            return result("error_code", "error_msg", 400, "realname missing");
        }
        if (!validIdNumber(id)) {
            return result("error_code", "error_msg", 422, "idcard invalid");
        }
        byte[] img = decode(in.optString("photo_b64", null));
        int[] size = img == null ? null : LocalServer.jpegSize(img);
        if (size == null) {
            return result("error_code", "error_msg", img == null ? 400 : 415,
                    img == null ? "photo_b64 missing" : "photo is not a JPEG");
        }
        JSONObject res = new JSONObject();
        LocalServer.put(res, "session_id", in.optString("session_id", ""));
        LocalServer.put(res, "score", Math.round(1000 * Math.min(1.0, Math.min(size[0], size[1]) / 480.0)) / 10.0);
        JSONObject r = result("error_code", "error_msg", 0, "SUCCESS");
        LocalServer.put(r, "result", res);
        return r;
    }

    static boolean validIdNumber(String id) {
        if (!id.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    /**
     * In {min_code_length, max_code_length}; out {error_code, error_msg, result{session_id, code}}:
     * a code list of a length in [min, max], each action 1..4; the session id is the request id
     * and is remembered for face-actlive-v2.
     */
    private JSONObject actLiveSession(JSONObject in, String requestId) {
        int min = in.optInt("min_code_length", 1);
        int max = in.optInt("max_code_length", 3);
        if (min < 1 || max < min || max > 10) {
            return result("error_code", "error_msg", 400, "bad code length range " + min + ".." + max);
        }
        int length = min + random.nextInt(max - min + 1);
        JSONArray codes = new JSONArray();
        for (int i = 0; i < length; i++) {
            codes.put(1 + random.nextInt(4));
        }
        sessions.put(requestId, codes);
        JSONObject res = new JSONObject();
        LocalServer.put(res, "session_id", requestId);
        LocalServer.put(res, "code", codes);
        JSONObject r = result("error_code", "error_msg", 0, "SUCCESS");
        LocalServer.put(r, "result", res);
        return r;
    }

    /**
     * In {session_id|sessionID, video_base64|video_b64, ...}; out {error_code, error_msg,
     * result{session_id, code, video_bytes, video_format}}. The session must come from
     * face-actlive-session.
     */
    private JSONObject actLive(JSONObject in) {
        String session = in.optString("session_id", in.optString("sessionID", ""));
        byte[] video = decode(in.optString("video_base64", in.optString("video_b64", null)));
        if (video == null) {
            return result("error_code", "error_msg", 400, "video missing");
        }
        JSONArray codes = sessions.get(session);
        if (codes == null) {
            return result("error_code", "error_msg", 404, "session_id unknown: " + session);
        }
        boolean mp4 = video.length >= 8 && video[4] == 'f' && video[5] == 't' && video[6] == 'y' && video[7] == 'p';
        JSONObject res = new JSONObject();
        LocalServer.put(res, "session_id", session);
        LocalServer.put(res, "code", codes);
        LocalServer.put(res, "video_bytes", video.length);
        LocalServer.put(res, "video_format", mp4 ? "mp4" : "unknown");
        JSONObject r = result("error_code", "error_msg", 0, "SUCCESS");
        LocalServer.put(r, "result", res);
        return r;
    }

    /**
     * In {content, volume, speed, spkid, audioType}; out QNTextToSpeak {code, msg,
     * result{audioUrl, duration_ms}}: a 16 kHz mono WAV tone served by this server, 180 ms per
     * character divided by speed, pitch by spkid, loudness by volume.
     */
    private JSONObject tts(JSONObject in, String requestId) {
        String content = in.optString("content", "");
        if (content.isEmpty() || "null".equals(content)) {
            return result("code", "msg", 400, "content is empty");
        }
        if (content.length() > 1024) {
            return result("code", "msg", 413, "content longer than 1024 characters");
        }
        double speed = in.optDouble("speed", 1.0);
        double volume = in.optDouble("volume", 1.0);
        if (!(speed > 0) || !(volume >= 0)) {
            return result("code", "msg", 400, "bad speed or volume");
        }
        int durationMs = (int) Math.max(100, content.codePointCount(0, content.length()) * 180 / speed);
        double freq = 220 + 40 * Math.max(0, in.optInt("spkid", 0));
        int samples = 16 * durationMs;
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            double v = Math.min(1.0, volume) * 8000 * Math.sin(2 * Math.PI * freq * i / 16000);
            wav.putShort((short) v);
        }
        String url = server.registerFile("tts-" + requestId + ".wav", wav.array(), "audio/wav");
        JSONObject res = new JSONObject();
        LocalServer.put(res, "audioUrl", url);
        LocalServer.put(res, "duration_ms", durationMs);
        LocalServer.put(res, "audioType", in.optInt("audioType", 3));
        JSONObject r = result("code", "msg", 0, "success");
        LocalServer.put(r, "result", res);
        return r;
    }
}
