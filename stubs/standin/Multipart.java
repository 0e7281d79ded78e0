package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multipart bodies of the stand-in server: reading form posts and ACL request streams, writing
 * answers (JSON directive parts, and audio parts with a Content-ID).
 */
class Multipart {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final byte[] CRLF = "\r\n".getBytes(UTF8);
    private static final byte[] HEAD_END = "\r\n\r\n".getBytes(UTF8);

    static class Part {
        /**
         * Names in lower case.
         */
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Part(byte[] body) {
            this.body = body;
        }

        String name() {
            Matcher matcher = NAME.matcher(String.valueOf(headers.get("content-disposition")));
            return matcher.find() ? matcher.group(1) : null;
        }

        static Part json(String json) {
            Part part = new Part(json.getBytes(UTF8));
            part.headers.put("content-disposition", "form-data; name=\"metadata\"");
            part.headers.put("content-type", "application/json; charset=utf-8");
            return part;
        }

        static Part audio(String contentId, byte[] audio) {
            Part part = new Part(audio);
            part.headers.put("content-disposition", "form-data; name=\"audio\"");
            part.headers.put("content-type", "application/octet-stream");
            part.headers.put("content-id", "<" + contentId + ">");
            return part;
        }
    }

    /**
     * The boundary parameter of a Content-Type, or null.
     */
    static String boundary(String contentType) {
        Matcher matcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(contentType));
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    static List<Part> parse(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] first = ("--" + boundary).getBytes(UTF8);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(UTF8);
        int start = indexOf(body, first, 0);
        while (start >= 0) {
            int from = start + first.length;
            if (from + 2 > body.length || (body[from] == '-' && body[from + 1] == '-')) {
                break;
            }
            int end = indexOf(body, delimiter, from);
            int headEnd = indexOf(body, HEAD_END, from);
            if (end < 0 || headEnd < 0 || headEnd > end) {
                break;
            }
            Part part = new Part(copy(body, headEnd + HEAD_END.length, end));
            readHeaders(new String(body, from + CRLF.length, Math.max(0, headEnd - from - CRLF.length), UTF8),
                    part.headers);
            parts.add(part);
            start = end + CRLF.length;
        }
        return parts;
    }

    /**
     * The JSON of the "metadata" part of an ACL request stream ("name: value" head lines with the
     * multipart Content-Type, a blank line, the multipart body), or null.
     */
    static JSONObject requestStreamMetadata(byte[] stream) {
        int headEnd = indexOf(stream, HEAD_END, 0);
        if (headEnd < 0) {
            return null;
        }
        Map<String, String> head = new LinkedHashMap<>();
        readHeaders(new String(stream, 0, headEnd, UTF8), head);
        String boundary = boundary(head.get("content-type"));
        if (boundary == null) {
            return null;
        }
        byte[] body = copy(stream, headEnd + HEAD_END.length, stream.length);
        return metadata(parse(body, boundary));
    }

    /**
     * The JSON of the "metadata" part, or null.
     */
    static JSONObject metadata(List<Part> parts) {
        for (Part part : parts) {
            if ("metadata".equals(part.name())) {
                try {
                    return new JSONObject(new String(part.body, UTF8));
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    static byte[] write(List<Part> parts, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Part part : parts) {
            out.write(("--" + boundary + "\r\n").getBytes(UTF8));
            for (Map.Entry<String, String> header : part.headers.entrySet()) {
                out.write((header.getKey() + ": " + header.getValue() + "\r\n").getBytes(UTF8));
            }
            out.write(CRLF);
            out.write(part.body);
            out.write(CRLF);
        }
        out.write(("--" + boundary + "--\r\n").getBytes(UTF8));
        return out.toByteArray();
    }

    private static void readHeaders(String text, Map<String, String> headers) {
        for (String line : text.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] copy(byte[] data, int from, int to) {
        byte[] result = new byte[Math.max(0, to - from)];
        System.arraycopy(data, from, result, 0, result.length);
        return result;
    }
}
