/*
 * Turns a response into its body's byte stream without reading or closing it; subclasses supply
 * the remaining callbacks.
 */
package com.baidu.duer.dcs.util.http.callback;

import com.baidu.duer.dcs.util.http.IHttpResponse;

import java.io.InputStream;

public abstract class StreamDcsCallback extends DcsCallback<InputStream> {

    @Override
    public InputStream parseNetworkResponse(IHttpResponse response, int id) throws Exception {
        return response.body().byteStream();
    }

}
