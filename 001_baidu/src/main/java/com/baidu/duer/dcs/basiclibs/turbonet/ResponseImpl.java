/*
 * Wraps a finished turbonet request, its response info and body stream as an IHttpResponse,
 * answering status and header questions from the response info. body() and request() build new
 * wrapper objects on each call, and every body wrapper receives the same InputStream.
 */
package com.baidu.duer.dcs.basiclibs.turbonet;

import com.baidu.duer.dcs.util.http.IHttpRequest;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.http.IResponseBody;
import com.baidu.turbonet.net.UrlRequest;
import com.baidu.turbonet.net.UrlResponseInfo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * http 响应类
 */
public class ResponseImpl implements IHttpResponse {
    private UrlRequest mUrlRequest;
    private UrlResponseInfo mUrlResponseInfo;
    private InputStream mInputStream;

    public ResponseImpl(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo, InputStream inputStream) {
        // All three arguments are required; a null one throws a RuntimeException here, before any
        // getter can run.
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
    public boolean isSuccessful() {
        int statusCode = mUrlResponseInfo.getHttpStatusCode();
        // Only 2xx counts: 204 is a success, while 199 and 304 are not.
        return statusCode >= 200 && statusCode < 300;
    }

    @Override
    public int code() {
        return mUrlResponseInfo.getHttpStatusCode();
    }

    @Override
    public IResponseBody body() {
        return  new TurboNetResponseBody(mUrlRequest, mUrlResponseInfo, mInputStream);
    }

    @Override
    public IHttpRequest request() {
        return new TurboNetHttpRequest(mUrlRequest, mUrlResponseInfo);
    }

    @Override
    public String header(final String name) {
        // Case-insensitive match that returns the first header with that name, or null when none
        // matches; entries with a null name are skipped.
        String result = null;
        List<Map.Entry<String, String>> headerList = mUrlResponseInfo.getAllHeadersAsList();
        for (int i = 0; i < headerList.size(); i++) {
            Map.Entry<String, String> header = headerList.get(i);
            String key = header.getKey();
            if (key != null && key.equalsIgnoreCase(name)) {
                result = header.getValue();
                break;
            }
        }
        return result;
    }

    @Override
    public Map<String, String> headers() {
        // Later duplicates overwrite earlier ones, so two Set-Cookie headers leave only the second
        // value; names keep the case they arrived in.
        Map<String, String> headerMap = new HashMap<>();
        List<Map.Entry<String, String>> headerList = mUrlResponseInfo.getAllHeadersAsList();
        for (Map.Entry<String, String> header : headerList) {
            headerMap.put(header.getKey(), header.getValue());
        }

        return headerMap;
    }
}
