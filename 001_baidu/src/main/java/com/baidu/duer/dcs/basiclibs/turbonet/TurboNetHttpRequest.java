/*
 * Adapts a TurboNet request and its response info to the IHttpRequest interface, so callers read
 * the URL and tag without touching TurboNet types. Both objects are checked for null once at
 * construction and kept for the life of the wrapper.
 */
package com.baidu.duer.dcs.basiclibs.turbonet;

import com.baidu.duer.dcs.util.http.HttpUrlInterface;
import com.baidu.duer.dcs.util.http.IHttpRequest;
import com.baidu.turbonet.net.UrlRequest;
import com.baidu.turbonet.net.UrlResponseInfo;

public class TurboNetHttpRequest implements IHttpRequest {

    private UrlRequest urlRequest;
    private UrlResponseInfo urlResponseInfo;

    public TurboNetHttpRequest(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo) {
        if (urlRequest == null) {
            throw new RuntimeException("urlRequest can not be null");
        }

        if (urlResponseInfo == null){
            throw new RuntimeException("urlResponseInfo can not be null");
        }
        this.urlRequest = urlRequest;
        this.urlResponseInfo = urlResponseInfo;
    }

    @Override
    public HttpUrlInterface url() {
        // A new TurbonetUrl is built on each call from the same request and response info, so
        // repeated calls return distinct but equivalent objects.
        return new TurbonetUrl(urlRequest,urlResponseInfo);
    }

    @Override
    public Object tag() {
        return urlRequest.getTag();
    }
}
