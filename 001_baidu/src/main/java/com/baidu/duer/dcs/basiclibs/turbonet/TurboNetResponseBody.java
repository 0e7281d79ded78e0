/*
 * Wraps a TurboNet response stream as an IResponseBody, giving it out either raw or decoded to a
 * String. Decoding takes its charset from the first Content-Type header value and falls back to
 * UTF-8 when the header, its parsed form or its charset is missing or empty. The raw stream and
 * the decoder share one InputStream, so whichever reads first consumes it, and string() closes it
 * when done.
 */
package com.baidu.duer.dcs.basiclibs.turbonet;

import android.text.TextUtils;

import com.baidu.duer.dcs.util.http.IResponseBody;
import com.baidu.turbonet.net.UrlRequest;
import com.baidu.turbonet.net.UrlResponseInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class TurboNetResponseBody implements IResponseBody {

    private UrlRequest urlRequest;
    private UrlResponseInfo urlResponseInfo;
    private InputStream inputStream;


    /**
     * All three arguments are required; any null one throws a RuntimeException before a field is
     * set.
     */
    public TurboNetResponseBody(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo,InputStream inputStream) {
        if (urlRequest == null) {
            throw new RuntimeException("urlRequest can not be null");
        }
        if (urlResponseInfo == null) {
            throw new RuntimeException("urlResponseInfo can not be null");
        }
        if (inputStream == null) {
            throw new RuntimeException("inputStream can not be null");
        }

        this.urlRequest = urlRequest;
        this.urlResponseInfo = urlResponseInfo;
        this.inputStream = inputStream;
    }

    @Override
    public InputStream byteStream() {
        return inputStream;
    }

    @Override
    public String string() throws IOException {
        // Fallback kept when no header, no parsed content type or an empty charset is found.
        String charset = "utf-8";
        BufferedReader br = null;

        // Use the charset from the Content-Type header when present
        List<String> contentTypes = urlResponseInfo.getAllHeaders().get("Content-Type");
        // Only the first value is used when Content-Type appears more than once.
        if (contentTypes != null && contentTypes.size() > 0) {
            String contentType = contentTypes.get(0);
            ContentType parsedContentType = ContentType.parse(contentType);
            if (parsedContentType != null) {
                String headerCharset = parsedContentType.charset();
                if (!TextUtils.isEmpty(headerCharset)) {
                    charset = headerCharset;
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        try {
            // An unknown charset raises UnsupportedEncodingException, which is an IOException. It
            // is passed on to the caller.
            br = new BufferedReader(new InputStreamReader(inputStream, charset));
            // Reads in chunks of up to 4096 chars; n is how many were actually filled, so only
            // buf[0..n) is appended.
            char[] buf = new char[4096];
            int n;

            // Characters are copied as read, so line terminators are kept.
            while ((n = br.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }

        } catch (IOException e) {
            // A read error is printed and then passed on to the caller.
            e.printStackTrace();
            throw e;
        }finally {
            // Closing the reader also closes the wrapped input stream, so the body can be decoded
            // only once. A failure while closing is only printed, and the text already read is
            // still returned.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }


}
