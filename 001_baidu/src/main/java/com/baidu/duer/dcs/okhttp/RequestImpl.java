/*
 * Adapts an OkHttp Request to IHttpRequest, exposing its URL wrapped as HttpUrlInterface and
 * returning its tag unchanged.
 */
package com.baidu.duer.dcs.okhttp;

import okhttp3.Request;
import com.baidu.duer.dcs.util.http.HttpUrlInterface;
import com.baidu.duer.dcs.util.http.IHttpRequest;

public class RequestImpl implements IHttpRequest {
    private Request request;

    public RequestImpl(Request request) {
        // Rejected at construction so url() and tag() can dereference request without checks.
        if (request == null) {
            throw new RuntimeException("request can not be null");
        }
        this.request = request;
    }

    @Override
    public HttpUrlInterface url() {
        return new HttpUrlImpl(request.url());
    }

    @Override
    public Object tag() {
        return request.tag();
    }
}
