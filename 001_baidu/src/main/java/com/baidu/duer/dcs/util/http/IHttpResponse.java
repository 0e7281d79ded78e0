/*
 * Read-only view of an HTTP response: status, headers, body and originating request.
 */
package com.baidu.duer.dcs.util.http;

import java.util.Map;

public interface IHttpResponse {
    int code();
    boolean isSuccessful();
    String header(String key);
    Map<String, String> headers();
    IResponseBody body();
    IHttpRequest request();

}
