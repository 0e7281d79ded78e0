package com.baidu.turbonet.net;

import java.io.InputStream;

/**
 * Stand-in for the HTTP library's (turbonet) ResponseStreamCallbackForUrlRequest: the results of a
 * UrlRequest, called on the request's executor. onResponse comes for every status with the body
 * as a stream; the reader closes it.
 */
public abstract class ResponseStreamCallbackForUrlRequest {
    private volatile RequestBodyOutputStream stream;

    public abstract void onResponse(UrlRequest request, UrlResponseInfo info, InputStream inputStream);

    public abstract void onFail(UrlRequest request, UrlResponseInfo info, UrlRequestException error);

    public void onCancel(UrlRequest request, UrlResponseInfo info) {
    }

    /**
     * Call request.followRedirect() to go on to newLocationUrl, or cancel the request.
     */
    public abstract void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl)
            throws Exception;

    public void associateWithStream(RequestBodyOutputStream stream) {
        this.stream = stream;
    }

    void endStream() {
        RequestBodyOutputStream s = stream;
        if (s != null) {
            s.abort();
        }
    }
}
