/*
 * Posts a CES JSON batch to the log service and reports the outcome through IUploadCallback as 0
 * for success or -1 otherwise. Requests normally go to the given host-name URL. When a send fails
 * because the host name cannot be resolved, a shared flag sends later uploads to the IP URL, with
 * a HOST header and an RSA-encrypted body. The two static fields are shared by every instance,
 * which matters because CESContextImpl builds a new uploader per call. Failed uploads are
 * themselves reported back through CES.onEvent.
 */
package com.baidu.duer.dcs.framework.ces;

import android.net.Uri;
import android.text.TextUtils;

import com.baidu.duer.dcs.ces.CES;
import com.baidu.duer.dcs.ces.event.ICESUploader;
import com.baidu.duer.dcs.ces.event.IUploadCallback;
import com.baidu.duer.dcs.ces.utils.RSAUtils;
import com.baidu.duer.dcs.components.httpagent.HttpRequestFactory;
import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.http.callback.SimpleCallback;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志服务上传Ces日志的逻辑类.
 *
 */
public class CesUploader implements ICESUploader {

    /**
     * Set by UploadCallback on an unresolved host; cleared by a successful host-name response, by
     * an exception on the IP path, or after enough IP-path sends.
     */
    private static volatile boolean useIpUrl = false;
    /**
     * Counts IP-path sends since the last switch, incremented after each IP request call returns,
     * whatever its result.
     */
    private static volatile int uploadFailCount = 0;

    @Override
    public void uploadData(String url, final JSONObject jsonObject, final IUploadCallback callback) {
        // An empty URL or null data returns without invoking the callback, so the caller gets no
        // result for that batch.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (jsonObject == null) {
            return;
        }
        if (!useIpUrl) { // 非IP流程
            Map<String, String> header = new HashMap<>();
            header.put("User-Agent", HttpConfig.getUserAgent());
            if (!TextUtils.isEmpty(HttpConfig.BDUSS)) {
                header.put("cookie", "BDUSS=" +
                        HttpConfig.BDUSS);
            }
            HttpRequestFactory.getHttpAgent().simpleRequest("POST", url, header,
                    jsonObject.toString().getBytes(), new UploadCallback(callback));
        } else { // 走IP流程
            // The IP path ignores the url argument and targets the CES context's IP URL.
            String ipUrl = CES.getCESContext().getCESUploadIpUrl();
            Map<String, String> header = new HashMap<>();
            // Sends the host name of CES_HOST as the HOST header, because the request URL itself
            // names only the IP host.
            header.put("HOST", Uri.parse(HttpConfig.CES_HOST).getHost());
            header.put("User-Agent", HttpConfig.getUserAgent());
            if (!TextUtils.isEmpty(HttpConfig.BDUSS)) {
                header.put("cookie", "BDUSS=" +
                        HttpConfig.BDUSS);
            }

            try {
                byte[] encryBytes = RSAUtils.encryptByPublicKey(jsonObject.toString().getBytes());
                JSONObject dataObj = new JSONObject();
                // The body becomes an object with the encrypted bytes as a string under data and a
                // fixed hash of 1.
                dataObj.put("data", new String(encryBytes));
                dataObj.put("hash", 1);
                HttpRequestFactory.getHttpAgent().simpleRequest("POST", ipUrl, header,
                        dataObj.toString().getBytes(), new IpUploadCallback(callback));
                // The post-increment compares the old value: sends at counts 0 through 9 pass, and
                // the eleventh compares 10 and resets both fields, so the next upload tries the
                // host name again.
                if (uploadFailCount++ >= 10) { // 10次后 尝试使用非IP返回
                    useIpUrl = false;
                    uploadFailCount = 0;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                useIpUrl = false;
                uploadFailCount = 0;
                if (callback != null) {
                    callback.uploaded(-1);
                }
            }
        }
    }

    private class UploadCallback implements SimpleCallback {
        private IUploadCallback uploadCallback;
        /**
         * Stays -1 when no response arrives, so onFailure reports the event type "-1".
         */
        int statusCode = -1;

        public UploadCallback(IUploadCallback callback) {
            this.uploadCallback = callback;
        }

        @Override
        public void onResponse(IHttpResponse response) {
            statusCode = response.code();
            String body = "";
            try {
                // An unreadable body leaves body empty, which on a successful status then yields
                // -1 in handleUploadResponse.
                body = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.isSuccessful()) {
                handleUploadResponse(statusCode, body, uploadCallback);
                useIpUrl = false;
            } else {
                if (uploadCallback != null) {
                    uploadCallback.uploaded(-1);
                }
                reportEvent(false, statusCode + "", body, "");
            }
        }

        /**
         * 网络错误处理，域名无法解析时改走IP流程
         */
        @Override
        public void onFailure(CallInterface call, Exception exception) {
            if (this.uploadCallback != null) {
                this.uploadCallback.uploaded(-1);
            }

            // Only a host-name lookup failure, detected by exception type or by the
            // ERR_NAME_NOT_RESOLVED text, arms the IP path; other errors are reported without
            // switching.
            if (exception instanceof UnknownHostException ||
                    (exception.getMessage() != null
                            && exception.getMessage().contains("ERR_NAME_NOT_RESOLVED"))) {
                useIpUrl = true;
                reportEvent(true, statusCode + "", exception.getMessage(), "");
            } else {
                reportEvent(false, statusCode + "", exception.getMessage(), "");
            }
        }

        @Override
        public void onCancel() {
            if (this.uploadCallback != null) {
                this.uploadCallback.uploaded(-1);
            }
        }
    }

    private class IpUploadCallback implements SimpleCallback {
        private IUploadCallback uploadCallback;
        int statusCode = -1;

        public IpUploadCallback(IUploadCallback callback) {
            this.uploadCallback = callback;
        }

        @Override
        public void onResponse(IHttpResponse response) {
            statusCode = response.code();
            String body = "";
            try {
                body = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Unlike UploadCallback, a success here leaves useIpUrl unchanged; only the send
            // counter or an exception returns uploads to the host-name path.
            if (response.isSuccessful()) {
                handleUploadResponse(statusCode, body, uploadCallback);
            } else {
                if (this.uploadCallback != null) {
                    this.uploadCallback.uploaded(-1);
                }
                reportEvent(false, statusCode + "", body, "");
            }
        }

        /**
         * 网络错误处理
         */
        @Override
        public void onFailure(CallInterface call, Exception exception) {
            if (this.uploadCallback != null) {
                this.uploadCallback.uploaded(-1);
            }

            reportEvent(false, statusCode + "", exception.getMessage(), "");
        }

        @Override
        public void onCancel() {
            if (this.uploadCallback != null) {
                this.uploadCallback.uploaded(-1);
            }
        }
    }

    /**
     * Builds an event with the HTTP status text as event_type, the response body or error message
     * as description and dataSummary as event_flag; isIp picks which of the two event ids is sent,
     * and a null description drops that key.
     */
    private void reportEvent(boolean isIp, String eventType, String desc, String dataSummary) {
        JSONObject innerJson = new JSONObject();
        try {
            innerJson.put("event_type", eventType);
            innerJson.put("event_flag", dataSummary);
            innerJson.put("description", desc);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        if (isIp) {
            CES.onEvent("37", innerJson);
        } else {
            CES.onEvent("36", innerJson);
        }
    }

    /**
     * Success needs a non-empty body that parses as JSON and has status equal to 0: {"status":0}
     * gives uploaded(0), while {"status":1}, a body without status, or non-JSON text each give -1
     * plus a failure event.
     */
    private void handleUploadResponse(int statusCode, String body, IUploadCallback uploadCallback) {
        if (TextUtils.isEmpty(body)) {
            if (uploadCallback != null) {
                uploadCallback.uploaded(-1);
            }
            reportEvent(false, statusCode + "", body, "");
        } else {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(body);
                if (jsonObject != null && jsonObject.has("status")) {
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        if (uploadCallback != null) {
                            uploadCallback.uploaded(0);
                        }
                    } else {
                        if (uploadCallback != null) {
                            uploadCallback.uploaded(-1);
                        }
                        reportEvent(false, statusCode + "", body, "");

                    }
                } else {
                    if (uploadCallback != null) {
                        uploadCallback.uploaded(-1);
                    }
                    reportEvent(false, statusCode + "", body, "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (uploadCallback != null) {
                    uploadCallback.uploaded(-1);
                }
                reportEvent(false, statusCode + "", body, "");
            }
        }
    }
}
