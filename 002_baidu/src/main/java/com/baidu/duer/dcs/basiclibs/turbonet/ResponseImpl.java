/*
 * Adapts a TurboNet request, its response info and the body stream to the app's IHttpResponse
 * interface. The constructor rejects null arguments, so accessors use the fields without checks.
 * Status and headers are read from the response info on each call, while body() and request()
 * build new wrappers around the stored objects.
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
 * 默认实现
 */
public class ResponseImpl implements IHttpResponse {
    private UrlRequest mUrlRequest;
    private UrlResponseInfo mUrlResponseInfo;
    private InputStream mInputStream;

    /**
     * Throws a RuntimeException on the first null argument, checked in the order request, info,
     * stream.
     */
    public ResponseImpl(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo,
            InputStream inputStream) {
        if (null == urlRequest) {
            throw new RuntimeException("urlRequest can not be null");
        }

        if (null == urlResponseInfo) {
            throw new RuntimeException("urlResponseInfo can not be null");
        }

        if (null == inputStream) {
            throw new RuntimeException("inputStream can not be null");
        }

        this.mUrlRequest = urlRequest;
        this.mUrlResponseInfo = urlResponseInfo;
        this.mInputStream = inputStream;
    }

    @Override
    public boolean isSuccessful() {
        int code = mUrlResponseInfo.getHttpStatusCode();
        // Only 2xx counts as success: 204 passes, 301 and 404 do not.
        return code >= 200 && code < 300;
    }

    @Override
    public int code() {
        return mUrlResponseInfo.getHttpStatusCode();
    }

    @Override
    public IResponseBody body() {
        // Each call makes a new wrapper, but all of them get the same stored stream, so bytes
        // consumed through one body are not seen by the next.
        return new ResponseBodyImpl(mUrlRequest, mUrlResponseInfo, mInputStream);
    }

    @Override
    public IHttpRequest request() {
        return new RequestImpl(mUrlRequest, mUrlResponseInfo);
    }

    @Override
    public String header(String name) {
        List<Map.Entry<String, String>> headers = mUrlResponseInfo.getAllHeadersAsList();

        for (int i = 0; i < headers.size(); i++) {
            Map.Entry<String, String> entry = headers.get(i);
            final String hKey = entry.getKey();
            // Names match case-insensitively and the first match in list order wins; a null name
            // matches nothing and yields null.
            if (hKey != null && hKey.equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public Map<String, String> headers() {
        HashMap<String, String> result = new HashMap<>();
        // 获取响应的header数据中所有header
        List<Map.Entry<String, String>> allHeaders
                = mUrlResponseInfo.getAllHeadersAsList();
        for (Map.Entry<String, String> header : allHeaders) {
            // A later header with the identical key overwrites an earlier one, so repeated headers
            // keep only their last value; keys differing only in case stay separate.
            result.put(header.getKey(), header.getValue());
        }
        return result;
    }
}
