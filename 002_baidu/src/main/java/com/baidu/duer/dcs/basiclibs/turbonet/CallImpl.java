/*
 * Pairs a Turbonet request with its response info so failure callbacks can give callers a
 * CallInterface. request() wraps the same pair in a new RequestImpl on each call.
 */
package com.baidu.duer.dcs.basiclibs.turbonet;

import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.IHttpRequest;
import com.baidu.turbonet.net.UrlRequest;
import com.baidu.turbonet.net.UrlResponseInfo;

public class CallImpl implements CallInterface {
    private UrlRequest mUrlRequest;
    private UrlResponseInfo mUrlResponseInfo;

    public CallImpl(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo) {
        // Fails fast on nulls, the same checks RequestImpl applies to these arguments.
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
    public IHttpRequest request() {

        return new RequestImpl(mUrlRequest, mUrlResponseInfo);
    }
}
