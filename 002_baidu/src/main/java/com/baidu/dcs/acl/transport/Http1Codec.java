/*
 * Builds the byte stream for one DCS request and parses the head of the reply. A request is a
 * block of "name: value" lines, with the method, scheme and path entries first and then the
 * HttpConfig headers, ended by a blank line. A multipart form body with one JSON part named
 * metadata follows. The boundary is made once per instance and is both passed to
 * HttpConfig.getDCSHeaders and given to the multipart builder. Parsing reads the status line up to
 * CRLF, then the headers up to a blank line, and leaves the rest of the stream as the body.
 */
package com.baidu.dcs.acl.transport;

import android.support.annotation.NonNull;
import android.util.Log;

import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import com.baidu.duer.dcs.componentapi.HttpResponse;
import com.baidu.duer.dcs.componentapi.StatusLine;
import com.baidu.duer.dcs.okhttp.OkHttpMediaType;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.message.DcsRequestBody;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import okio.Buffer;

import org.apache.commons.lang3.StringUtils;

public class Http1Codec {
    public static final String TAG = "Http1Codec";


    public static final String METHOD_POST = "post";
    public static final String SCHEME_HTTPS = "https";
    /**
     * Upper limit, in bytes, of a section read before its separator is found.
     */
    private static final int maxResponseHeadersSize = 10 * 1024;

    /**
     * CRLF CRLF: the end of the last header line followed by an empty line.
     */
    protected static final byte[] HEADER_SEPARATOR = new byte[]{'\r', '\n', '\r', '\n'};

    private String boundary;
    private static final String METHOD = "method";
    private static final String SCHEME = "scheme";
    private static final String PATH = "path";
    private static final byte[] COLONSPACE = new byte[]{':', ' '};
    private static final byte[] CRLF = new byte[]{'\r', '\n'};

    public Http1Codec() {
        boundary = UUID.randomUUID().toString();
    }

    public InputStream createRequestStream(String method, String scheme, String path, DcsRequestBody dcsRequestBody) {
        Buffer requestHeader = createRequestHeader(method, scheme, path);
        String jsonData = dcsRequestBody.toJsonBody();
        InputStream completeRequestStream = createCompleteRequestStream(requestHeader, jsonData);
        return completeRequestStream;
    }

    public InputStream createRequestStream(String method, String scheme, String path, String requestData) {
        Buffer requestHeader = createRequestHeader(method, scheme, path);
        InputStream completeRequestStream = createCompleteRequestStream(requestHeader, requestData);
        return completeRequestStream;
    }


    private InputStream createCompleteRequestStream(Buffer requestHeader, String requestData) {
        Map<String, RequestBody> partMap = new LinkedHashMap<>();
        // LinkedHashMap keeps the parts in insertion order.
        RequestBody request = RequestBody.create(OkHttpMediaType.MEDIA_JSON_TYPE, requestData);
        partMap.put("metadata", request);
        MultipartBody.Builder builder = new MultipartBody.Builder(boundary).setType(MultipartBody.FORM);
        for (Map.Entry<String, RequestBody> entry : partMap.entrySet()) {
            Headers headers = Headers.of(new String[]{"Content-Disposition", "form-data; name=\"" + entry.getKey() + "\""});
            RequestBody value = entry.getValue();
            builder.addPart(headers, value);
        }
        MultipartBody requestBody = builder.build();

        InputStream inputStream = null;
        try {
            // The body is appended to the buffer that already holds the header block, so the
            // stream reads headers, blank line, body. If writing throws, the error is only logged
            // and null is returned.
            requestBody.writeTo(requestHeader);
            inputStream = requestHeader.inputStream();
        } catch (IOException e) {
            Log.d(TAG, "getMultipartData: " + e);
        }
        return inputStream;
    }

    @NonNull
    private Buffer createRequestHeader(String method, String scheme, String path) {
        Buffer sink = new Buffer();
        writeHeader(sink, METHOD, method);
        writeHeader(sink, SCHEME, scheme);
        writeHeader(sink, PATH, path);
        Map<String, String> headers = HttpConfig.getDCSHeaders(boundary);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            writeHeader(sink, entry.getKey(), entry.getValue());
        }
        // An empty line ends the header block; without it the body would be read as more headers.
        sink.write(CRLF);
        return sink;
    }

    private void writeHeader(Buffer sink, String key, String value) {
        sink.writeUtf8(key).write(COLONSPACE).writeUtf8(value).write(CRLF);
    }

    /**
     * The status line must be read before the headers, since both consume the same stream. The
     * body is left unread at its first byte.
     */
    public HttpResponse parseResponse(InputStream in) throws MalformedStreamException {
        HttpResponse httpResponse = new HttpResponse();
        httpResponse.statusLine = readStatusLine(in);
        httpResponse.headers = readHeaders(in);
        httpResponse.body = in;
        return httpResponse;
    }

    private StatusLine readStatusLine(InputStream in) throws MalformedStreamException {
        String statusLineStr = readContent(in, CRLF);
        try {
            return StatusLine.parse(statusLineStr);
        } catch (IOException e) {
            e.printStackTrace();
            throw new MalformedStreamException("readStatusLine failed");
        }
    }

    private Map<String, String> readHeaders(InputStream in) throws MalformedStreamException {
        String headerString = readContent(in, HEADER_SEPARATOR);
        BufferedReader reader = new BufferedReader(new StringReader(headerString));
        Map<String, String> headers = new HashMap<>();

        try {
            String line = reader.readLine();

            while (line != null) {
                line = line.trim();
                // Blank lines and lines without a colon are skipped. The split is at the first
                // colon, so "x: a:b" gives key "x" and value "a:b".
                if (!StringUtils.isBlank(line) && line.contains(":")) {
                    int index = line.indexOf(":");

                    String key = line.substring(0, index).trim();
                    String value = line.substring(index + 1).trim();
                    // Keys are lowercased, so "Content-Type" is stored as "content-type"; a
                    // repeated header keeps only its last value.
                    headers.put(key.toLowerCase(), value);
                }
                line = reader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new MalformedStreamException("readHeader failed");
        }
        return headers;
    }

    /**
     * Reads one byte at a time, so nothing past the separator is consumed. sectionIdx counts how
     * many separator bytes have matched in a row.
     */
    private String readContent(final InputStream in, byte[] separator) throws MalformedStreamException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int sectionIdx = 0;
        int i = 0;
        int b = 0;

        while (sectionIdx < separator.length) {
            try {
                i = in.read();
                if (-1 == i) {
                    // MalformedStreamException is an IOException, so this throw is caught just
                    // below and replaced by the "Stream ended unexpectedly" one.
                    throw new MalformedStreamException("Stream ended");
                }
                ++b;
            } catch (IOException e) {
                throw new MalformedStreamException("Stream ended unexpectedly");
            }
            // b counts every byte read, separator included; a 10241st byte without a full
            // separator raises this.
            if (b > maxResponseHeadersSize) {
                throw new MalformedStreamException(String.format("section has more than %s bytes (maybe it is not properly terminated)", maxResponseHeadersSize));
            }
            // With CRLF, the bytes 'O','K','\r','\n' move sectionIdx through 0, 0, 1, 2 and end
            // the loop; a non-matching byte resets the count to zero.
            if ((byte) i == separator[sectionIdx])
                ++sectionIdx;
            else
                sectionIdx = 0;

            baos.write(i);

        }
        // Decoded with the platform default charset, with the separator bytes still at the end.
        return baos.toString();
    }



    public static class MalformedStreamException extends IOException {
        public MalformedStreamException(String detailMessage) {
            super(detailMessage);
        }
    }
}
