/*
 * Adapts an OkHttp Response to IHttpResponse. Each call to body() or request() builds a new
 * adapter object, and headers are flattened into a map.
 */
package com.baidu.duer.dcs.okhttp;

import okhttp3.Headers;
import okhttp3.Response;
import com.baidu.duer.dcs.util.http.IHttpRequest;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.http.IResponseBody;

import java.util.HashMap;
import java.util.Map;

public class ResponseImpl implements IHttpResponse {
    private Response response;

    public ResponseImpl(Response response) {
        if (response == null) {
            throw new RuntimeException("response can not be null");
        }
        this.response = response;
    }

    @Override
    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    @Override
    public int code() {
        return response.code();
    }

    @Override
    public IResponseBody body() {
        // ResponseBodyImpl rejects null, so this throws for a response that has no body.
        return new ResponseBodyImpl(response.body());
    }

    @Override
    public IHttpRequest request() {
        return new RequestImpl(response.request());
    }

    @Override
    public String header(String name) {
        return response.header(name);
    }

    @Override
    public Map<String, String> headers() {
        // Header names repeated in the response keep only their last value; for example, two
        // Set-Cookie headers "a" and "b" leave only "b" in the map.
        Map<String,String> headerMap = new HashMap<>();
        Headers headers = response.headers();
        for (int i = 0; i < headers.size(); i++) {
            headerMap.put(headers.name(i),headers.value(i));
        }
        return headerMap;
    }
}
