/*
 * Builds request streams and parses response streams for a multipart protocol carried over a raw
 * stream. createRequestStream writes the method, scheme and path lines, then the HttpConfig
 * headers and a blank line, into an okio Buffer, appends a multipart form body with one JSON
 * metadata part, and exposes the whole buffer as an InputStream. parseResponse reads the status
 * line up to CRLF, then the header block up to HEADER_SEPARATOR, and leaves the rest of the stream
 * as the body. The per-instance boundary goes both to HttpConfig.getDCSHeaders and to the
 * multipart builder, so the header section and the body use the same value.
 */
package com.baidu.duer.dcs.util.http;

import androidx.annotation.NonNull;

import com.baidu.duer.dcs.util.multipartbody.Headers;
import com.baidu.duer.dcs.util.multipartbody.MediaType;
import com.baidu.duer.dcs.util.multipartbody.MultipartBody;
import com.baidu.duer.dcs.util.multipartbody.RequestBody;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.LogUtil;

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

/**
 * Implementation of multipart http/1
 */
public class Http1Codec {

    public static final String TAG = "Http1Codec";

    public static final String METHOD_POST = "post";
    public static final String SCHEME_HTTPS = "https";

    /**
     * \r\n\r\n
     */
    protected static final byte[] HEADER_SEPARATOR = {0x0d, 0x0a, 0x0d, 0x0a};

    private static final String METHOD = "method";
    private static final String SCHEME = "scheme";
    private static final String PATH = "path";

    private static final byte[] COLONSPACE = {0x3a, 0x20};
    private static final byte[] CRLF = {0x0d, 0x0a};

    /**
     * Generated once per codec instance and reused by every request this instance builds.
     */
    private String boundary = UUID.randomUUID().toString();


    public Http1Codec() {
    }

    /**
     * The header buffer must be built first, because the multipart body is appended after the
     * blank line that ends it.
     */
    public InputStream createRequestStream(String method, String schema, String path, String data) {
        Buffer buffer = createRequestHeader(method, schema, path);
        return createCompleteRequestStream(buffer, data);
    }

    /**
     * boundary //
     * CRTL//
     * Content-Disposition: form-data; name="metadata"//
     * //
     * metadata//
     * //
     * --boundary--//
     *
     * @return request inputStream
     * @see #createRequestHeader(String, String, String)
     */
    private InputStream createCompleteRequestStream(@NonNull Buffer buffer, String data) {
        // LinkedHashMap keeps the parts in insertion order; there is a single part here, named
        // metadata, that holds data as a UTF-8 JSON body.
        Map<Object, Object> param = new LinkedHashMap<>();
        param.put("metadata", RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), data));

        MultipartBody.Builder multipartBodyBuilder =
                new MultipartBody.Builder(boundary).setType(MultipartBody.FORM);

        for (Map.Entry<Object, Object> giter : param.entrySet()) {
            multipartBodyBuilder.addPart(
                    Headers.of("Content-Disposition",
                            "form-data; name=\"" + giter.getKey() + "\""),
                    (RequestBody) giter.getValue());

        }
        MultipartBody multipartBody = multipartBodyBuilder.build();
        // If writeTo fails, the error is only logged and null is returned, so callers of
        // createRequestStream can receive null.
        InputStream inputStream = null;
        try {
            multipartBody.writeTo(buffer);
            inputStream = buffer.inputStream();
        } catch (IOException e) {
            LogUtil.dcf(TAG, "getMultipartData: " + e);
        }
        return inputStream;
    }

    @NonNull
    private Buffer createRequestHeader(String method, String schema, String path) {
        Buffer buffer = new Buffer();
        writeHeader(buffer, METHOD, method);
        writeHeader(buffer, SCHEME, schema);
        writeHeader(buffer, PATH, path);
        // Config headers follow method, scheme and path, in the iteration order of the returned
        // map.
        for (Map.Entry<String, String> entry : HttpConfig.getDCSHeaders(boundary).entrySet()) {
            writeHeader(buffer, entry.getKey(), entry.getValue());
        }
        /*
         * CRLF
         */
        buffer.write(CRLF);
        return buffer;
    }



    /**
     * Writes one header line: the key, the COLONSPACE bytes, the value and CRLF, with no escaping
     * of either part.
     */
    private void writeHeader(Buffer buffer, String key, String value) {
        buffer.writeUtf8(key).write(COLONSPACE).writeUtf8(value).write(CRLF);
    }


    /**
     * Parse a new {@link HttpResponse}; the remaining stream becomes the body.
     *
     * @throws MalformedStreamException
     */
    public HttpResponse parseResponse(InputStream inputStream)
            throws MalformedStreamException {

        HttpResponse response = new HttpResponse();
        response.statusLine = readStatusLine(inputStream);
        response.headers = readHeaders(inputStream);


        // The body is the same stream, now positioned after the header separator; nothing is
        // buffered, copied or closed here.
        response.body = inputStream;

        return response;

    }

    private StatusLine readStatusLine(InputStream inputStream)
            throws MalformedStreamException {
        // The returned text still ends with the CRLF bytes that stopped the read.
        String statusLine = readContent(inputStream, CRLF);
        try {
            return StatusLine.parse(statusLine);
        } catch (IOException e) {
            e.printStackTrace();
            throw new MalformedStreamException("readStatusLine failed, " + e.getMessage());
        }
    }

    private Map<String, String> readHeaders(InputStream inputStream) throws MalformedStreamException {
        // Continues from where the status-line read stopped, since both reads consume the same
        // stream.
        String headerSection = readContent(inputStream, HEADER_SEPARATOR);

        BufferedReader headerReader = new BufferedReader(new StringReader(headerSection));
        Map<String, String> headers = new HashMap<>();
        try {
            for (String rawLine = headerReader.readLine(); rawLine != null; rawLine = headerReader
                    .readLine()) {
                String line = rawLine.trim();
                // Blank lines, including those left by the separator, and lines without a colon
                // are skipped.
                if (CommonUtil.isBlank(line) || !line.contains(":")) {
                    continue;
                }
                // Splitting at the first colon keeps later colons in the value, so "Content-Type:
                // a:b" becomes key "content-type" and value "a:b".
                int separatorPos = line.indexOf(':');
                String key = line.substring(0, separatorPos).trim();
                String value = line.substring(separatorPos + 1).trim();
                // Keys are lowercased, and a repeated header name keeps only its last value.
                headers.put(key.toLowerCase(), value);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new MalformedStreamException("readHeader failed");
        }
        return headers;
    }

    /**
     * Byte limit for one section, terminator bytes included.
     */
    private static final int MAX_SECTION_SIZE = 10240;

    private String readContent(InputStream inputStream, byte[] boundary)
            throws MalformedStreamException {

        // Number of consecutive terminator bytes matched so far; the loop ends once every
        // terminator byte has matched.
        int pos = 0;
        // section read from stream
        ByteArrayOutputStream section = new ByteArrayOutputStream();

        byte nextByte;
        int count = 0;
        while (pos < boundary.length) {
            try {
                // End of stream and IOException both become MalformedStreamException, so a section
                // without a terminator always fails.
                int read = inputStream.read();
                if (-1 == read) {
                    throw new MalformedStreamException("Stream ended");
                }
                nextByte = (byte) read;
            } catch (
                    IOException e) {
                throw new MalformedStreamException("Stream ended unexpectedly");
            }

            // count is incremented before the check, so exactly 10240 bytes pass and the 10241st
            // byte throws.
            if (++count > MAX_SECTION_SIZE) {
                throw new MalformedStreamException(String
                        .format("section has more than %s bytes (maybe it is not properly terminated)",
                                MAX_SECTION_SIZE));
            }

            // Example with terminator CRLF: bytes 'O','K',CR,LF move pos through 0,0,1,2, and the
            // loop stops after LF; a mismatch resets pos to 0.
            if (nextByte == boundary[pos]) {
                pos++;
            } else {
                pos = 0;
            }
            section.write(nextByte);
        }

        // The terminator bytes stay in the text, which is decoded with the platform default
        // charset.
        return section.toString();
    }

    /**
     * Thrown if the multipart stream is malformed, i.e. doesn't contain a
     * proper sequence of boundaries and headers as required by the spec.
     */
    public static class MalformedStreamException extends IOException {
        /**
         * Extends IOException, so callers that catch IOException also catch these parse failures.
         */
        public MalformedStreamException(String message) {
            super(message);
        }
    }
}
