/*
 * Adapts an OkHttp HttpUrl to HttpUrlInterface. Its only behaviour is rendering the URL as text.
 */
package com.baidu.duer.dcs.okhttp;

import okhttp3.HttpUrl;
import com.baidu.duer.dcs.util.http.HttpUrlInterface;

public class HttpUrlImpl implements HttpUrlInterface{
    private HttpUrl httpUrl;

    public HttpUrlImpl(HttpUrl httpUrl) {
        // Rejected at construction so toString never dereferences null.
        if (httpUrl == null) {
            throw new RuntimeException("httpUrl can not be null");
        }
        this.httpUrl = httpUrl;
    }

    @Override
    public String toString() {
        return httpUrl.toString();
    }
}
