/*
 * Exposes a request's URL as an HttpUrlInterface, with toString returning the URL from the
 * response info; both constructor arguments must be non-null.
 */
package com.baidu.duer.dcs.basiclibs.turbonet;

import com.baidu.duer.dcs.util.http.HttpUrlInterface;
import com.baidu.turbonet.net.UrlRequest;
import com.baidu.turbonet.net.UrlResponseInfo;

public class HttpUrlImpl implements HttpUrlInterface {

    private UrlRequest mUrlRequest;
    private UrlResponseInfo mUrlResponseInfo;

    public HttpUrlImpl(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo) {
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
    public String toString() {
        // The URL comes from the response info, not from the request object.
        return mUrlResponseInfo.getUrl();
    }
}
