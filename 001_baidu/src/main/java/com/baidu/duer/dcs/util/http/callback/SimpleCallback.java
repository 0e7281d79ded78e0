/*
 * Receives a simple request's outcome: a response, a failure with its exception, or cancellation.
 */
package com.baidu.duer.dcs.util.http.callback;

import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.IHttpResponse;

public interface SimpleCallback {

    void onResponse(IHttpResponse response);

    void onFailure(CallInterface call, Exception e);

    void onCancel();
}
