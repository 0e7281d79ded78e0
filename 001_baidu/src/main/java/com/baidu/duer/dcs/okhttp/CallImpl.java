/*
 * Wraps an OkHttp Call behind CallInterface, exposing only its request, converted to an
 * IHttpRequest.
 */
package com.baidu.duer.dcs.okhttp;

import okhttp3.Call;
import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.IHttpRequest;

public class CallImpl implements CallInterface {
    private Call mCall;

    public CallImpl(Call call) {
        // Rejecting null here lets request() dereference mCall without a check.
        if (call == null) {
            throw new RuntimeException("call can not be null");
        }
        mCall = call;
    }

    @Override
    public IHttpRequest request() {
        // Each call returns a new wrapper around the call's request.
        return new RequestImpl(mCall.request());
    }
}
