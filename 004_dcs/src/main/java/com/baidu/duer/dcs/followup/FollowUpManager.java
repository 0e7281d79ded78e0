/*
 * Sends two requests to configured endpoints: a POST whose JSON body maps keys to boolean flags,
 * and a GET that asks for a comma-joined list of fields. Both build the same headers (bearer
 * access token plus device id headers picked by a global config flag) and hand the request to the
 * shared HttpAgent. Every callback outcome goes through notifySuccess or notifyFailed, which
 * deliver the raw response text or an error message to the listener on the main thread through the
 * one shared handler. One instance exists, created on first getInstance call.
 */
package com.baidu.duer.dcs.followup;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.duer.dcs.api.IUserDeviceListener;
import com.baidu.duer.dcs.http.HttpAgent;
import com.baidu.duer.dcs.http.HttpCall;
import com.baidu.duer.dcs.http.HttpRequestParams;
import com.baidu.duer.dcs.http.HttpResponse;
import com.baidu.duer.dcs.http.callback.HttpCallback;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.DcsGlobalConfig;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowUpManager {

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread
     * HttpAgent calls back on.
     */
    private Handler mainHandler;

    private FollowUpManager() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Holder idiom: INSTANCE is built only when getInstance first touches this class, and JVM
     * class initialization runs that once even with concurrent callers.
     */
    private static class SingletonHolder {
        private static final FollowUpManager INSTANCE = new FollowUpManager();
    }

    public static FollowUpManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 设置免唤醒词状态
     */
    public void setFollowUpEnabled(HashMap<String, Boolean> enableMap, final IUserDeviceListener listener) {
        // A null map sends the body "{}"; a map {"a": true} sends {"a":true}. If put throws, the
        // loop stops, keeping entries already added, and the request is still sent.
        JSONObject jsonObject = new JSONObject();
        try {
            if (enableMap != null) {
                for (Map.Entry<String, Boolean> entry : enableMap.entrySet()) {
                    LogUtil.dc("Key = " + entry.getKey() + ", Value = " + entry.getValue());
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // add header
        Map<String, String> header = new HashMap<>();
        header.put("content-type", "application/json; charset=UTF-8");
        header.put("Authorization", "Bearer " + HttpConfig.getAccessToken());
        // With the flag set, dueros-device-id carries the standby id and the unique device id
        // moves to a second header; otherwise dueros-device-id holds the unique device id alone.
        if (DcsGlobalConfig.enableSkyHttpHeader) {
            header.put("dueros-device-id", CommonUtil.getStandbyId());
            header.put("chuangwei-origin-device-id", CommonUtil.getDeviceUniqueID());

        } else {
            header.put("dueros-device-id", CommonUtil.getDeviceUniqueID());
        }

        // getBytes() uses the platform default charset, while the header declares UTF-8.
        HttpRequestParams httpRequest = new HttpRequestParams.Builder()
                .url(HttpConfig.HTTP_ENABLE_FOLLOWUP_URL)
                .headers(header)
                .bodyByte(jsonObject.toString().getBytes())
                .build();

        // send http
        HttpAgent.getInstance().post(httpRequest, new HttpCallback() {
            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                // An unsuccessful response ends here without reading the body.
                if (!response.isSuccessful()) {
                    notifyFailed(listener, "request failed");
                    return;
                }

                try {
                    String result = response.body();
                    // A null or empty body counts as failure; any other body is passed on
                    // unparsed, so the catch below only sees exceptions thrown while reading the
                    // body.
                    if (TextUtils.isEmpty(result)) {
                        notifyFailed(listener, "failed,response body is null");
                        return;
                    }

                    notifySuccess(listener, result);

                } catch (Exception e) {
                    notifyFailed(listener, "failed, json parse error");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(HttpCall httpCall, Exception e, int id) {
                // If the exception has no message, the listener receives "failed,null".
                notifyFailed(listener, "failed," + e.getMessage());
            }

            @Override
            public void onCancel() {
                // Cancellation is reported through onFailed, so the listener has no separate
                // cancel callback.
                notifyFailed(listener,"request was canceled.");
            }
        });
    }

    /**
     * 获取免唤醒词状态
     */
    public void getFollowUpStatus(ArrayList<String> fieldList, final IUserDeviceListener listener) {
        Map<String, String> header = new HashMap<>();
        header.put("content-type", "application/json; charset=UTF-8");
        header.put("Authorization", "Bearer " + HttpConfig.getAccessToken());
        if (DcsGlobalConfig.enableSkyHttpHeader) {
            header.put("dueros-device-id", CommonUtil.getStandbyId());
            header.put("chuangwei-origin-device-id", CommonUtil.getDeviceUniqueID());

        } else {
            header.put("dueros-device-id", CommonUtil.getDeviceUniqueID());
        }

        StringBuilder builder = new StringBuilder();
        // Joins entries with commas, e.g. ["a","b","c"] becomes "a,b,c"; a null or empty list
        // still sends field with an empty value.
        if (fieldList != null && fieldList.size() > 0) {
            for (int i = 0; i < fieldList.size(); i++) {
                builder.append(fieldList.get(i));
                if (i < fieldList.size() - 1) {
                    builder.append(",");
                }
            }
        }

        Map<String, String> urlParam = new HashMap<>();
        urlParam.put("field", builder.toString());
        LogUtil.dc("user_device", "field:" + builder.toString());

        HttpRequestParams httpRequest = new HttpRequestParams.Builder()
                .url(HttpConfig.HTTP_FOLLOWUP_STATUS_URL)
                .urlParams(urlParam)
                .headers(header)
                .build();

        HttpAgent.getInstance().get(httpRequest, new HttpCallback() {
            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                if (!response.isSuccessful()) {
                    notifyFailed(listener, "request fail");
                    return;
                }

                // As in setFollowUpEnabled, the body is forwarded as text, not parsed.
                try {
                    String result = response.body();

                    if (TextUtils.isEmpty(result)) {
                        notifyFailed(listener,"response body is null");
                        return;
                    }

                    notifySuccess(listener, result);

                } catch (Exception e) {
                    notifyFailed(listener, "get status fail, json parse error");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(HttpCall httpCall, Exception e, int id) {
                // Each callback path, like the ones above, ends in exactly one notify call.
                notifyFailed(listener, "get status failed," + e.getMessage());
            }

            @Override
            public void onCancel() {
                notifyFailed(listener, "get status request was canceled.");
            }
        });
    }

    /**
     * A null listener drops the result silently. The listener runs later on the main thread, after
     * this method returns, so callers must not expect the callback to have run yet.
     */
    private void notifySuccess(final IUserDeviceListener listener, final String message) {
        if (listener == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(message);
            }
        });
    }

    /**
     * Mirrors notifySuccess, but calls onFailed with the message.
     */
    private void notifyFailed(final IUserDeviceListener listener, final String message) {
        if (listener == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(message);
            }
        });
    }
}
