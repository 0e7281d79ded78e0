/*
 * Posts statistics JSON to the upload server and switches to a second endpoint after the domain
 * fails to resolve. Two static fields are shared by every instance. IpFallbackCallback sets
 * useIpUrl when a domain post fails with UnknownHostException or ERR_NAME_NOT_RESOLVED, and later
 * uploads then go to the IP URL with a HOST header and an RSA-encrypted body. After two such
 * posts, or a failure building one, uploads return to the domain. Each completed post reports 0 or
 * -1 through IUploadCallback, and failures are also logged as statistics events.
 */
package com.baidu.duer.dcs.framework.ces;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.duer.dcs.ces.CES;
import com.baidu.duer.dcs.ces.event.ICESUploader;
import com.baidu.duer.dcs.ces.event.IUploadCallback;
import com.baidu.duer.dcs.ces.utils.RSAUtils;
import com.baidu.duer.dcs.http.HttpAgent;
import com.baidu.duer.dcs.http.HttpCall;
import com.baidu.duer.dcs.http.HttpRequestParams;
import com.baidu.duer.dcs.http.HttpResponse;
import com.baidu.duer.dcs.http.callback.SimpleHttpCallback;
import com.baidu.duer.dcs.util.http.HttpConfig;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CesUploader implements ICESUploader {

    /**
     * These are volatile so that flag changes made in HTTP callbacks are seen by later uploadData
     * calls.
     */
    private static volatile boolean useIpUrl = false;

    private static volatile int ipUploadCount = 0;

    @Override
    public void uploadData(String url, JSONObject data, final IUploadCallback callback) {
        // An empty URL or null data returns without invoking the callback, so the caller gets no
        // result at all.
        if (TextUtils.isEmpty(url) || data == null) {
            return;
        }
        if(!useIpUrl) {
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", HttpConfig.getUserAgent());
            if (!TextUtils.isEmpty(HttpConfig.BDUSS)) {
                headers.put("cookie", "BDUSS=" + HttpConfig.BDUSS);
            }
            // The domain path sends a bearer token and the JSON as plain bytes.
            headers.put("Authorization", "Bearer " + HttpConfig.getAccessToken());

            HttpRequestParams requestParams = new HttpRequestParams.Builder().url(url).headers(headers).bodyByte(data.toString().getBytes()).build();
            HttpAgent.getInstance().post(requestParams, new IpFallbackCallback(callback));
        } else {
            // The url argument is ignored here; the target comes from the context's IP upload URL.
            String ipUrl = CES.getCESContext().getCESUploadIpUrl();

            Map<String, String> headers = new HashMap<>();
            // The request does not go to the domain URL, so the host name is supplied explicitly
            // in the HOST header.
            headers.put("HOST", HttpConfig.HOST_XIAODU);
            headers.put("User-Agent", HttpConfig.getUserAgent());
            if (!TextUtils.isEmpty(HttpConfig.BDUSS)) {
                headers.put("cookie", "BDUSS=" + HttpConfig.BDUSS);
            }
            try {
                // The encrypted bytes are sent as a string under "data", alongside "hash" set to
                // 1.
                byte[] encryptData = RSAUtils.encryptByPublicKey(data.toString().getBytes());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data", new String(encryptData));
                jsonObject.put("hash", 1);

                HttpRequestParams requestParams = new HttpRequestParams.Builder().url(ipUrl).headers(headers).bodyByte(jsonObject.toString().getBytes()).build();
                HttpAgent.getInstance().post(requestParams, new PlainUploadCallback(callback));

                // Post-increment makes the first IP post see 0 and leave the count at 1. The
                // second sees 1 and resets both fields, so exactly two posts take this path before
                // the domain is tried again. Posts are counted when sent, not when they succeed.
                if (ipUploadCount++ >= 1) {
                    useIpUrl = false;
                    ipUploadCount = 0;
                }

            } catch (Throwable t) {
                // Any failure building the encrypted request reports -1 and returns to the domain
                // path immediately.
                t.printStackTrace();
                if (callback != null) {
                    callback.uploaded(-1);
                }
                useIpUrl = false;
                ipUploadCount = 0;
            }
        }
    }

    /**
     * isFallback only chooses which event id is sent; every caller here passes an empty traceId.
     */
    private void reportEvent(boolean isFallback, String statusCode, String tips, String traceId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("event_type", statusCode);
            obj.put("event_flag", traceId);
            obj.put("description", tips);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isFallback) {
            CES.onEvent("37", obj);
        } else {
            CES.onEvent("36", obj);
        }
    }

    /**
     * An upload counts as successful only when the body parses as JSON with a "status" of 0. An
     * empty body, a missing or non-zero status, or unparsable text each give -1 and an event
     * carrying the HTTP code and body.
     */
    private void processResponse(int statusCode, String response, IUploadCallback callback) {
        if (TextUtils.isEmpty(response)) {
            if (callback != null) {
                callback.uploaded(-1);
            }
            reportEvent(false, "" + statusCode, response, "");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject != null) {
                if (jsonObject.has("status")) {
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        if (callback != null) {
                            callback.uploaded(0);
                        }
                    } else {
                        if (callback != null) {
                            callback.uploaded(-1);
                        }
                        Log.e("CESUploader", "processStatus: " + jsonObject.toString());
                        reportEvent(false, "" + statusCode, response, "");
                    }
                } else {
                    if (callback != null) {
                        callback.uploaded(-1);
                    }
                    reportEvent(false, "" + statusCode, response, "");
                }
            } else {
                if (callback != null) {
                    callback.uploaded(-1);
                }
                reportEvent(false, "" + statusCode, response, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.uploaded(-1);
            }
            reportEvent(false, "" + statusCode, response, "");
        }
    }

    /**
     * 不使用域名加密
     */
    private class PlainUploadCallback extends SimpleHttpCallback {
        /**
         * The field keeps the last response code; onError's parameter of the same name shadows it.
         */
        int statusCode = -1;
        private IUploadCallback callback;
        public PlainUploadCallback(IUploadCallback callback) {
            this.callback =  callback;
        }
        @Override
        public void onResponse(HttpCall call, HttpResponse response) {
            statusCode = response.code();
            String result = response.body();
            // A non-successful HTTP response is reported as -1 without parsing the body.
            if (response.isSuccessful()) {
                processResponse(statusCode, result, callback);
            } else {
                if (callback != null) {
                    callback.uploaded(-1);
                }
                reportEvent(false, "" + statusCode, result, "");
            }
        }

        @Override
        public void onError(HttpCall call, Exception e, int statusCode) {
            if (callback != null) {
                callback.uploaded(-1);
            }
            Log.e("CESUploader", "SDKSimpleCallback: " + e.getMessage());
            reportEvent(false, "" + statusCode, e.getMessage(), "");
        }

        @Override
        public void onCancel() {
            if (callback != null) {
                callback.uploaded(-1);
            }
        }
    }

    private class IpFallbackCallback extends SimpleHttpCallback {

        int statusCode = -1;
        private IUploadCallback callback;
        public IpFallbackCallback(IUploadCallback callback) {
            this.callback =  callback;
        }
        @Override
        public void onResponse(HttpCall call, HttpResponse response) {
            statusCode = response.code();
            String result = response.body();
            if (response.isSuccessful()) {
                processResponse(statusCode, result, callback);
                // Any successful HTTP response on the domain clears the flag, even when the body's
                // status marks the upload as failed.
                useIpUrl = false;
            } else {
                if (callback != null) {
                    callback.uploaded(-1);
                }
                reportEvent(false, "" + statusCode, result, "");
            }
        }

        @Override
        public void onError(HttpCall call, Exception e, int statusCode) {
            if (callback != null) {
                callback.uploaded(-1);
            }
            Log.e("CESUploader", "SDKResponseCallback: " + e.getMessage());

            // Only name-resolution failures switch to the IP path, and they are reported as
            // fallback events. Other errors, such as timeouts, keep the domain. The failed upload
            // is not retried; only later uploads take the IP path.
            if (e instanceof UnknownHostException
                    || (e.getMessage() != null && e.getMessage().contains("ERR_NAME_NOT_RESOLVED"))) {
                useIpUrl = true;

                reportEvent(true, "" + statusCode, e.getMessage(), "");
            } else {
                reportEvent(false, "" + statusCode, e.getMessage(), "");
            }
        }

        @Override
        public void onCancel() {
            // A cancel reports -1 but logs no event.
            if (callback != null) {
                callback.uploaded(-1);
            }
        }
    }
}
