/*
 * Frames outgoing DCS requests as plain byte streams and parses the head of responses read from a
 * stream. A request is written into one okio Buffer in this order: name-value lines for method,
 * scheme and path, the DCS headers from HttpConfig, a blank line, and then a multipart form body.
 * That body has a single JSON part named metadata and uses the instance's random boundary.
 * Responses are read byte by byte, first the status line up to CRLF and then the header block up
 * to a blank line, which leaves the body unread in the same stream.
 */
package com.baidu.dcs.acl.transport;

import android.support.annotation.NonNull;

import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import com.baidu.duer.dcs.componentapi.HttpResponse;
import com.baidu.duer.dcs.componentapi.StatusLine;
import com.baidu.duer.dcs.okhttp.OkHttpMediaType;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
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

import org.apache.commons.lang3.StringUtils;

/**
 * This class constructs requests and reads responses of HTTP/1.1.
 */
public class Http1Codec {

    protected static final byte[] HEADER_TERMINATOR = {'\r', '\n', '\r', '\n'};
    private static final byte[] HEADER_SEPARATOR = {':', ' '}; // COLON SP
    private static final byte[] LINE_BREAK = {'\r', '\n'}; // CRLF

    /**
     * Generated once per codec, so every request built by this instance, and the headers
     * HttpConfig derives from it, share the same boundary.
     */
    private String boundary = UUID.randomUUID().toString();

    public InputStream buildRequestStream(String method, String scheme,
                                          String path, DcsRequestBody dcsRequestBody) {
        Buffer buffer = buildRequestHead(method, scheme, path);
        // Both overloads produce the same framing; this one serialises the request body with
        // toJsonBody first.
        return buildMultipartBody(buffer, dcsRequestBody.toJsonBody());
    }

    public InputStream buildRequestStream(String method, String scheme,
                                          String path, String json) {
        return buildMultipartBody(buildRequestHead(method, scheme, path), json);
    }



    /**
     * If writing the multipart body fails, the error is only logged and null is returned instead
     * of a stream.
     */
    private InputStream buildMultipartBody(Buffer buffer, String json) {
        // A LinkedHashMap keeps parts in insertion order; with the single metadata entry, the body
        // has exactly one part.
        final Map<String, RequestBody> data = new LinkedHashMap<String, RequestBody>();
        data.put("metadata", RequestBody.create(OkHttpMediaType.MEDIA_JSON_TYPE, json));

        MultipartBody.Builder builder = new MultipartBody.Builder(boundary)
                .setType(MultipartBody.FORM);

        for (Map.Entry<String, RequestBody> entry : data.entrySet()) {
            builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + entry.getKey() + "\""), entry.getValue());
        }
        MultipartBody body = builder.build();
        InputStream is = null;
        try {
            body.writeTo(buffer);
            is = buffer.inputStream();
        } catch (IOException e) {
            LogUtil.dcf("Http1Codec", "getMultipartData: " + e);
        }
        return is;
    }

    @NonNull
    private Buffer buildRequestHead(String method, String scheme,
                                    String path) {
        // Each line is written as name, colon, space, value and CRLF, for example "path:
        // /dcs/v1/events", and the LINE_BREAK after the last header forms the blank line that ends
        // the head.
        Buffer buffer = new Buffer();
        writeHeaderLine(buffer, "method", method);
        writeHeaderLine(buffer, "scheme", scheme);
        writeHeaderLine(buffer, "path", path);
        for (Map.Entry<String, String> head : HttpConfig.getDCSHeaders(boundary).entrySet()) {
            writeHeaderLine(buffer, head.getKey(), head.getValue());
        }
        buffer.write(LINE_BREAK);
        return buffer;
    }


    private void writeHeaderLine(Buffer buffer, String name, String value) {
        buffer.writeUtf8(name).write(HEADER_SEPARATOR)
                .writeUtf8(value).write(LINE_BREAK);
    }


    /**
     * 从inputStream 中解析HTTP1.1/2.0响应，并返回HttpResponse对象
     *
     * @param inputStream 输入流
     * @return 解析后的HttpResponse对象
     */
    public HttpResponse parseResponse(InputStream inputStream) throws MalformedStreamException {
        // The status line must be read before the headers because both come from the same stream
        // in order; body is the stream itself, positioned just after the header terminator.
        HttpResponse httpResponse = new HttpResponse();
        httpResponse.statusLine = readStatusLine(inputStream);
        httpResponse.headers = readHeaders(inputStream);
        httpResponse.body = inputStream;
        return httpResponse;
    }

    /**
     * 从inputStream中读取HTTP1.1/2.0响应的响应行
     *
     * @param inputStream
     * @return StatusLine解析后的响应行对象
     * @throws MalformedStreamException
     */
    private StatusLine readStatusLine(InputStream inputStream) throws MalformedStreamException {
        String statusLine = readUntilDelimiter(inputStream, LINE_BREAK);
        StatusLine parsedStatusLine = null;
        try {
            parsedStatusLine = StatusLine.parse(statusLine);
        } catch (IOException e) {
            e.printStackTrace();
            throw new MalformedStreamException("readStatusLine failed");
        }
        return parsedStatusLine;
    }

    /**
     * 从inputStream中读取HTTP1.1/2.0响应的Header行，并返回解析后的Header
     *
     * @param inputStream
     * @return 返回解析后的Header
     * @throws MalformedStreamException 解析错误
     */
    private Map<String, String> readHeaders(InputStream inputStream) throws MalformedStreamException {
        // Reads up to the blank line, and the returned text includes the final CRLF pairs, which
        // become empty lines that are skipped below.
        String headerString = readUntilDelimiter(inputStream, HEADER_TERMINATOR);
        BufferedReader bufferedReader = new BufferedReader(new StringReader(headerString));
        Map<String, String> headerMap = new HashMap<String, String>();
        try {
            String headerLine = bufferedReader.readLine();
            while (headerLine != null) {
                headerLine = headerLine.trim();
                // Lines without a colon are ignored, and the split uses the first colon, so
                // "Content-Type: multipart/related; boundary=x" gives key content-type with the
                // rest as its value; keys are lowercased, and a repeated header keeps only its
                // last value.
                if (!StringUtils.isBlank(headerLine) && headerLine.contains(":")) {
                    int colonPosition = headerLine.indexOf(":");
                    String headerKey = headerLine.substring(0, colonPosition).trim();
                    String headerValue = headerLine.substring(colonPosition + 1).trim();
                    headerMap.put(headerKey.toLowerCase(), headerValue);
                }
                headerLine = bufferedReader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new MalformedStreamException("readHeader failed");
        }

        return headerMap;
    }

    /**
     * 读取数据，直到检测到停止字符串
     *
     * @param inputStream 输入流
     * @param terminator  终止字符串
     * @return 停止之前读取的字符串
     * @throws MalformedStreamException 如果整理响应前读取的长度超过了HEADER_MAX_SIZE设置的值，抛出读取异常；
     *                                  如果读取过程中InputStream停止，抛出异常
     */
    private String readUntilDelimiter(InputStream inputStream, byte[] terminator)
            throws MalformedStreamException {
        // The 10 * 1024 = 10240 byte limit applies to each call and counts every byte read,
        // terminator included.
        final int HEADER_MAX_SIZE = 10 * 1024;
        int matchingItem = 0;
        int read = 0;
        ByteArrayOutputStream tempStringBuffer = new ByteArrayOutputStream();
        while (matchingItem < terminator.length) {
            byte c;
            try {
                int nextInt = inputStream.read();
                if (-1 == nextInt) {
                    throw new MalformedStreamException("Stream ended");
                }
                c = (byte) nextInt;
            } catch (IOException e) {
                throw new MalformedStreamException("Stream ended unexpectedly");
            }
            if (++read > HEADER_MAX_SIZE) {
                throw new MalformedStreamException("section has more than "
                        + HEADER_MAX_SIZE + " bytes (maybe it is not properly terminated)");
            }
            // matchingItem counts terminator bytes matched in a row, and any other byte resets it
            // to zero; the loop ends once all are matched, e.g. after a CR followed by LF for
            // LINE_BREAK.
            if (c == terminator[matchingItem]) {
                matchingItem++;
            } else {
                matchingItem = 0;
            }
            tempStringBuffer.write(c);
        }
        // The terminator bytes are part of the returned string, which is decoded with the platform
        // default charset.
        return tempStringBuffer.toString();
    }

    /**
     * IOException subclass thrown for end of stream, read errors, oversized sections and
     * unparsable status lines while a response head is read.
     */
    public static class MalformedStreamException extends IOException {
        public MalformedStreamException(String message) {
            super(message);
        }
    }

}
