/*
 * Reads the whole response body into one String; subclasses supply the remaining callbacks.
 */
package com.baidu.duer.dcs.util.http.callback;

import com.baidu.duer.dcs.util.http.IHttpResponse;

public abstract class StringDcsCallback extends DcsCallback<String> {

    @Override
    public String parseNetworkResponse(IHttpResponse response, int id) throws Exception {
        return response.body().string();
    }
}
