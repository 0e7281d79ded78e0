/*
 * Posts one JSON batch per uploadData call and reports the outcome to the caller's
 * IUploadCallback: 0 for success, -1 for any failure. Each failure is also recorded as a new event
 * through CES.onEvent. Normally the plain JSON goes to the given url with a user agent and an
 * optional cookie. While the static sUseHttp flag is set, the body is instead RSA-encrypted,
 * wrapped in a small JSON envelope, and sent to the IP url from the CES context. The flag and
 * counter are shared by all instances and threads. IP mode ends after a fixed number of requests
 * or any error while building one.
 */
package com.baidu.duer.dcs.framework.ces;

import android.text.TextUtils;

import com.baidu.duer.dcs.ces.CES;
import com.baidu.duer.dcs.ces.event.ICESUploader;
import com.baidu.duer.dcs.ces.event.IUploadCallback;
import com.baidu.duer.dcs.ces.utils.RSAUtils;
import com.baidu.duer.dcs.components.httpagent.HttpRequestFactory;
import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.http.callback.ResponseCallback;
import com.baidu.duer.dcs.util.http.callback.SimpleCallback;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 上报控制类CES上报控制类
 */
public class SDKUploader implements ICESUploader {
    private static final String TAG = "CESUploader";
    /**
     * volatile so that a change made on an HTTP callback thread is seen by the next uploadData
     * call on another thread.
     */
    private static volatile boolean sUseHttp = false;
    /**
     * Counts requests sent in IP mode; uploadData zeroes it each time it leaves that mode.
     */
    private static volatile int sHttpCount = 0;
    private static final int MAX_HTTP_COUNT = 10;


    private class SDKResponseCallback extends ResponseCallback {

        private IUploadCallback mCallback;

        public SDKResponseCallback(IUploadCallback callback) {
            mCallback = callback;
        }

        @Override
        public IHttpResponse parseNetworkResponse(IHttpResponse response, int id) throws Exception {

            int code = response.code();
            String body = response.body().string();
            if (response.isSuccessful()) {
                processStatus(code, body, mCallback);
                sUseHttp = false;
            } else {
                if (mCallback != null) {
                    mCallback.uploaded(-1);
                }
                addExceptionEvent(false, "" + code, body, "" + id);
            }
            return response;
        }


        @Override
        public void onError(CallInterface call, Exception e, int code, int id) {
            super.onError(call, e, code, id);
            if (mCallback != null) {
                mCallback.uploaded(-1);
            }
            if (e instanceof UnknownHostException
                    || (e.getMessage() != null && e.getMessage().contains("ERR_NAME_NOT_RESOLVED"))) {

                // 域名无法解析时改为按IP上传
                sUseHttp = true;
                addExceptionEvent(true, "" + code, e.getMessage(), "" + id);
            } else {
                addExceptionEvent(false, "" + code, e.getMessage(), "" + id);
            }

        }

    }

    /**
     * Adapts the HTTP agent's callback to IUploadCallback. Each upload gets its own instance, so
     * code belongs to a single request.
     */
    private class SDKSimpleCallback implements SimpleCallback {

        private IUploadCallback mCallback;

        /**
         * Stays -1 unless onResponse ran first, so onFailure usually records "-1" as the event
         * type.
         */
        int code = -1;

        public SDKSimpleCallback(IUploadCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onResponse(IHttpResponse response) {

            code = response.code();
            String body = "";
            // A failed body read leaves body empty, which processStatus counts as a failure.
            try {
                body = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A successful HTTP status is not enough on its own; processStatus also checks the
            // body's status field.
            if (response.isSuccessful()) {
                processStatus(code, body, mCallback);
            } else {
                if (mCallback != null) {
                    mCallback.uploaded(-1);
                }
                addExceptionEvent(false, "" + code, body, "");
            }
        }

        @Override
        public void onFailure(CallInterface call, Exception e) {
            if (mCallback != null) {
                mCallback.uploaded(-1);
            }
            addExceptionEvent(false, "" + code, e.getMessage(), "");

        }

        @Override
        public void onCancel() {
            // Cancellation reports -1 to the caller but records no exception event.
            if (mCallback != null) {
                mCallback.uploaded(-1);
            }
        }
    }

    @Override
    public void uploadData(String url, JSONObject jobj, IUploadCallback callback) {

        // On an empty url or null data the method returns without calling the callback, so the
        // caller receives no result.
        if (TextUtils.isEmpty(url) || jobj == null) {
            return;
        }
        if (!sUseHttp) {
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", HttpConfig.getUserAgent());
            // The cookie header is added only when HttpConfig.BDUSS is non-empty, in the form
            // BDUSS=<value>.
            if (!TextUtils.isEmpty(HttpConfig.BDUSS)) {
                String bduss = "BDUSS=" + HttpConfig.BDUSS;
                headers.put("cookie", bduss);
            }

            HttpRequestFactory.getHttpAgent()
                    .simpleRequest("POST", url, headers, jobj.toString().getBytes(), new SDKSimpleCallback(callback));
        } else {
            // The caller's url is replaced. The HOST header carries the host name, which the bare
            // IP address does not.
            url = CES.getCESContext().getCESUploadIpUrl();
            Map<String, String> headers = new HashMap<>();
            headers.put("HOST", "log.example");
            headers.put("User-Agent", HttpConfig.getUserAgent());
            try {
                // The encrypted bytes become a String using the platform default charset. That
                // String is sent under "data", with a constant "hash" of 1.
                byte[] content = RSAUtils.encryptByPublicKey(jobj.toString().getBytes());
                JSONObject outDataObj = new JSONObject();
                outDataObj.put("data", new String(content));
                outDataObj.put("hash", 1);
                HttpRequestFactory.getHttpAgent()
                        .simpleRequest("POST", url, headers, outDataObj.toString().getBytes(), new SDKSimpleCallback(callback));
                // Post-increment means count holds the old value. With MAX_HTTP_COUNT at 10, the
                // 11th IP request (count 10) turns IP mode off and zeroes the counter.
                int count = sHttpCount++;
                if (count >= MAX_HTTP_COUNT) {
                    sUseHttp = false;
                    sHttpCount = 0;
                }

            } catch (Throwable e) {
                e.printStackTrace();
                sUseHttp = false;
                sHttpCount = 0;
            }
        }
        return;

    }

    /**
     * errorCode goes to event_type, errId to event_flag and msg to description. A null msg drops
     * the description key. isFallback picks event id "37", otherwise "36".
     */
    private void addExceptionEvent(boolean isFallback, String errorCode, String msg, String errId) {
        JSONObject jo = new JSONObject();

        try {
            jo.put("event_type", errorCode);
            jo.put("event_flag", errId);
            jo.put("description", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isFallback) {
            CES.onEvent("37", jo);
        } else {
            CES.onEvent("36", jo);
        }
    }


    /**
     * Reports 0 only when the body parses as JSON whose status field reads as 0. For example,
     * {"status":0} gives 0, while {"code":0} gives -1. An empty body, a missing or non-zero
     * status, or unparsable text reports -1 and records an event with the HTTP code and the raw
     * body.
     */
    private void processStatus(int code, String body, IUploadCallback callback) {

        if (TextUtils.isEmpty(body)) {
            if (callback != null) {
                callback.uploaded(-1);
            }
            addExceptionEvent(false, "" + code, body, "");
            return;
        }

        try {
            JSONObject jobj = new JSONObject(body);
            if (jobj != null) {

                if (jobj.has("status")) {
                    // optInt also converts a numeric string, so {"status":"0"} counts as success
                    // too.
                    int status = jobj.optInt("status");
                    if (status == 0) {
                        if (callback != null) {
                            callback.uploaded(0);
                        }
                    } else {
                        if (callback != null) {
                            callback.uploaded(-1);
                        }
                        addExceptionEvent(false, "" + code, body, "");
                    }
                } else {
                    if (callback != null) {
                        callback.uploaded(-1);
                    }
                    addExceptionEvent(false, "" + code, body, "");

                }
            } else {
                if (callback != null) {
                    callback.uploaded(-1);
                }
                addExceptionEvent(false, "" + code, body, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.uploaded(-1);
            }
            addExceptionEvent(false, "" + code, body, "");
        }
    }
}
