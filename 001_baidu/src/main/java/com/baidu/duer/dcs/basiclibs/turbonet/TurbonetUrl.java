/*
 * Exposes a request's URL to the SDK's HTTP layer, read from the turbonet response info; both
 * constructor arguments must be non-null or a RuntimeException is thrown.
 */
package com.baidu.duer.dcs.basiclibs.turbonet;

import com.baidu.duer.dcs.util.http.HttpUrlInterface;
import com.baidu.turbonet.net.UrlRequest;
import com.baidu.turbonet.net.UrlResponseInfo;

/**
 * http url类
 */
public class TurbonetUrl implements HttpUrlInterface {
    private UrlRequest urlRequest;
    private UrlResponseInfo urlResponseInfo;

    public TurbonetUrl(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo) {
        if (urlRequest == null) {
            throw new RuntimeException("urlRequest can not be null");
        }

        if (urlResponseInfo == null) {
            throw new RuntimeException("urlResponseInfo can not be null");
        }

        this.urlRequest = urlRequest;
        this.urlResponseInfo = urlResponseInfo;
    }

    @Override
    public String toString() {
        // Returns the URL recorded in the response info; the stored UrlRequest is not consulted.
        return urlResponseInfo.getUrl();
    }

}
