/*
 * Returns the IHttpResponse unchanged as the parsed result, so whoever receives it gets the raw
 * response; the error, response and cancel callbacks only log.
 */
package com.baidu.duer.dcs.util.http.callback;

import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.util.LogUtil;

/**
 * response获取, require的时候操作
 */
public class ResponseCallback extends DcsCallback<IHttpResponse> {
    private static final String TAG = "ResponseCallback";

    @Override
    public IHttpResponse parseNetworkResponse(IHttpResponse response, int id) throws Exception {
        return response;
    }

    @Override
    public void onError(CallInterface call, Exception e, int code, int id) {
        // Only the exception message is logged; the call, code and id arguments are ignored.
        LogUtil.dcf(TAG, "onError:" + e.getMessage());
    }

    @Override
    public void onResponse(IHttpResponse response, int id) {
        // Logs only the status code and does not read the body.
        LogUtil.dc(TAG, "onResponse:" + response.code());
    }

    @Override
    public void onCancel() {
        LogUtil.dcf(TAG, "onCancel:");
    }
}
