/*
 * Adapts a Turbonet request and its response info to IHttpRequest. url() returns a new HttpUrlImpl
 * on each call, and tag() returns the request's tag.
 */
package com.baidu.duer.dcs.basiclibs.turbonet;

import com.baidu.duer.dcs.util.http.HttpUrlInterface;
import com.baidu.duer.dcs.util.http.IHttpRequest;
import com.baidu.turbonet.net.UrlRequest;
import com.baidu.turbonet.net.UrlResponseInfo;

public class RequestImpl implements IHttpRequest {

    private UrlRequest mUrlRequest;
    private UrlResponseInfo mUrlResponseInfo;

    public RequestImpl(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo) {
        if (urlRequest == null) {
            throw new RuntimeException("urlRequest can not be null");
        }
        if (urlResponseInfo == null) {
            throw new RuntimeException("urlResponseInfo can not be null");
        }

        this.mUrlRequest = urlRequest;
        this.mUrlResponseInfo = urlResponseInfo;
    }

    @Override
    public HttpUrlInterface url() {
        return new HttpUrlImpl(mUrlRequest, mUrlResponseInfo);
    }

    @Override
    public Object tag() {
        // For builders from DcsHttpManager.getSimpleRequestBuilder, this is the tag passed there,
        // the one cancelByTag matches.
        return mUrlRequest.getTag();
    }
}
