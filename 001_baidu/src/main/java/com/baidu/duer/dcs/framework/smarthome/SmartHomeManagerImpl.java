package com.baidu.duer.dcs.framework.smarthome;

import android.os.Handler;
import android.os.Looper;

import com.baidu.duer.dcs.components.httpagent.HttpRequestFactory;
import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.http.callback.SimpleCallback;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SmartHomeManagerImpl implements ISmartHomeManager {

    private static final String TAG = SmartHomeManagerImpl.class.getSimpleName();
    private Handler handler = new Handler(Looper.getMainLooper());

    public void getDeviceList(String type, final OnManagerListener listener) {
        String url = HttpConfig.SERVICE_HOST + "/saiya/smarthome/devicelist";
        Map<String, String> param = new HashMap<String, String>();
        param.put("type", type);
        Map<String, String> post = new HashMap<String, String>();
        post.put("type", type);
        request(url, param, null, post, listener);
    }

    public void getSceneList(final OnManagerListener listener) {
        String url = HttpConfig.SERVICE_HOST + "/saiya/smarthome/scenelist";
        request(url, null, null, null, listener);
    }

    public void deviceDelete(String deviceId, final OnManagerListener listener) {
        String url = HttpConfig.SERVICE_HOST + "/saiya/smarthome/devicedelete";
        Map<String, String> param = new HashMap<String, String>();
        param.put("device_id", deviceId);
        Map<String, String> post = new HashMap<String, String>();
        post.put("device_id", deviceId);
        request(url, param, null, post, listener);
    }

    private void request(String url,
                         Map<String, String> paramMap,
                         Map<String, String> headMap,
                         Map<String, String> postMap,
                         final OnManagerListener listener) {
        String cuid = CommonUtil.getDeviceUniqueID();
        Map<String, String> param;
        if (paramMap != null) {
            param = paramMap;
        } else {
            param = new HashMap<String, String>();
        }
        param.put("CUID", cuid);
        Map<String, String> header;
        if (headMap != null) {
            header = headMap;
        } else {
            header = new HashMap<String, String>();
        }
        header.put("Cookie", "AUTHORIZATION=Bearer " + HttpConfig.getAccessToken());
        Map<String, String> post;
        if (postMap != null) {
            post = postMap;
        } else {
            post = new HashMap<String, String>();
        }
        post.put("CUID", cuid);
        byte[] postData = buildQuery(post).getBytes();
        HttpRequestFactory.getHttpAgent().simpleRequest(
                null,
                "POST",
                -1,
                -1,
                url,
                param,
                header,
                postData,
                createCallback(listener));
    }

    private String buildQuery(Map<String, String> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        String query = "";
        for (String key : list.keySet()) {
            String value = list.get(key);
            if (value == null) {
                continue;
            }
            if (query.equals("")) {
                query = key + "=" + value;
            } else {
                query += "&" + key + "=" + value;
            }
        }
        return query;
    }

    private SimpleCallback createCallback(final OnManagerListener listener) {
        return new SimpleCallback() {

            @Override
            public void onResponse(IHttpResponse response) {
                String body;
                final int code = response.code();

                try {
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                    body = "";
                }
                final String responseBody = body;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        LogUtil.dc(TAG, "Success");
                        if (listener != null) {
                            listener.onSuccess(code, responseBody);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final CallInterface call, final Exception e) {
                LogUtil.dc(TAG, "failed");

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.failed(e);
                        }

                    }
                });
            }

            @Override
            public void onCancel() {
            }
        };
    }
}
