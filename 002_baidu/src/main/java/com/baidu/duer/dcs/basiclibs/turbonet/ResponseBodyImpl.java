/*
 * Exposes a Turbonet response stream as an IResponseBody. byteStream returns the raw stream, while
 * string reads it to the end and decodes it with the charset from the Content-Type header, falling
 * back to utf-8. Both use one stream, so whichever reads first consumes the data the other would
 * see.
 */
package com.baidu.duer.dcs.basiclibs.turbonet;

import android.text.TextUtils;

import com.baidu.duer.dcs.util.http.IResponseBody;
import com.baidu.turbonet.net.UrlRequest;
import com.baidu.turbonet.net.UrlResponseInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class ResponseBodyImpl implements IResponseBody {

    private UrlRequest mUrlRequest;
    private UrlResponseInfo mUrlResponseInfo;
    private InputStream mInputStream;

    public ResponseBodyImpl(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo, InputStream inputStream) {
        if (urlRequest == null) {
            throw new RuntimeException("urlRequest can not be null");
        }
        if (urlResponseInfo == null) {
            throw new RuntimeException("urlResponseInfo can not be null");
        }

        if (inputStream == null) {
            throw new RuntimeException("inputStream can not be null");
        }

        this.mUrlRequest = urlRequest;
        this.mUrlResponseInfo = urlResponseInfo;
        this.mInputStream = inputStream;
    }

    @Override
    public InputStream byteStream() {
        return mInputStream;
    }

    @Override
    public String string() throws IOException {
        // Stays utf-8 when the Content-Type header is absent, when MediaType.parse returns null
        // for its first value, or when no charset is found.
        String charset = "utf-8";
        Map map = mUrlResponseInfo.getAllHeaders();
        // Only the first Content-Type value is used, and the key is looked up with exactly this
        // capitalization.
        List list = (List) map.get("Content-Type");
        if (list != null && list.size() > 0) {
            MediaType mediaType = MediaType.parse((String) list.get(0));
            if (mediaType != null) {
                String temp = mediaType.getCharset();
                if (!TextUtils.isEmpty(temp)) {
                    charset = temp;
                }
            }
        }
        byte[] buffer = new byte[1024];
        int len = 0;
        // collect all bytes first so multi-byte characters are not split between reads
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((len = mInputStream.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // An unsupported charset name makes this throw UnsupportedEncodingException, which is an
        // IOException.
        return new String(out.toByteArray(), charset);
    }
}
