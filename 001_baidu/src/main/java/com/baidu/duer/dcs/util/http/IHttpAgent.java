/*
 * Declares the HTTP operations the DCS client uses: event posts built from a request body or a
 * URL, a multipart event carrying an input stream, a directives request with a timeout, string
 * posts, generic requests and a ping. Each operation reports its result through a callback instead
 * of a return value.
 */
package com.baidu.duer.dcs.util.http;

import com.baidu.duer.dcs.util.http.callback.DcsCallback;
import com.baidu.duer.dcs.util.http.callback.ResponseCallback;
import com.baidu.duer.dcs.util.http.callback.SimpleCallback;
import com.baidu.duer.dcs.util.message.DcsRequestBody;

import java.io.InputStream;
import java.util.Map;

public interface IHttpAgent {
    void postEvent(DcsRequestBody dcsRequestBody, final DcsCallback dcsCallback, String debugMark);

    void postEvent(String url, DcsCallback dcsCallback, String debugMark);

    void postEvent(String url, DcsCallback dcsCallback);

    void postEvent(DcsRequestBody dcsRequestBody, final DcsCallback dcsCallback);

    void postMultipartEvent(DcsRequestBody dcsRequestBody, InputStream pcmInputStream, final DcsCallback dcsCallback);

    void getDirectives(long chatTimeOutInMillis, final DcsCallback dcsCallback);

    void postString(String url, String postData, Object tag, ResponseCallback responseCallback);

    /**
     * Matches the tag given to postString or the tagged simpleRequest.
     */
    void cancelRequest(Object tag);

    void simpleRequest(String url, String method, Map<String, String> headers, byte[] body, SimpleCallback
            callback);

    /**
     * Timeouts are in milliseconds; queries and headers are given as name-to-value maps.
     */
    void simpleRequest(Object tag, String url, int connectTimeoutMs, int readTimeoutMs, String method, Map<String,
            String> headers, Map<String, String> queries, byte[] body, SimpleCallback callback);

    void getPing(DcsRequestBody dcsRequestBody, final DcsCallback dcsCallback);
}
