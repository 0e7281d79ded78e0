/*
 * Adapts an OkHttp ResponseBody to IResponseBody, passing stream and text reads straight through.
 */
package com.baidu.duer.dcs.okhttp;

import okhttp3.ResponseBody;
import com.baidu.duer.dcs.util.http.IResponseBody;

import java.io.IOException;
import java.io.InputStream;

public class ResponseBodyImpl implements IResponseBody {
    private ResponseBody responseBody;

    public ResponseBodyImpl(ResponseBody responseBody) {
        // Rejected at construction, so wrapping a response that has no body fails here rather than
        // at read time.
        if (responseBody == null) {
            throw new RuntimeException("responseBody can not be null");
        }
        this.responseBody = responseBody;
    }

    @Override
    public InputStream byteStream() {
        return responseBody.byteStream();
    }

    @Override
    public String string() throws IOException {
        // OkHttp's string() reads the whole body into memory and closes it, so the body cannot be
        // read again through either method.
        return responseBody.string();
    }
}
