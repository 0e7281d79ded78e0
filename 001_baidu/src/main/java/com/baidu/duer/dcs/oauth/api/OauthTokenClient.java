/*
 * Requests OAuth access tokens from the server in three ways: by client id with a fixed code, by
 * GET on a given URL with cookies, and by POST of a client id and device id with cookies. A failed
 * HTTP call, a missing body, a cancellation or unparsable JSON becomes an onError message. A
 * status of 0 yields a map with access_token, expires_in and scope, the same keys
 * AccessTokenBaseManager.storeTokenInfo reads. The two cookie-based requests share parseToken.
 */
package com.baidu.duer.dcs.oauth.api;

import com.baidu.duer.dcs.components.httpagent.HttpRequestFactory;
import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.http.IResponseBody;
import com.baidu.duer.dcs.util.http.callback.SimpleCallback;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.http.HttpConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * clientId获取accessToken网络请求
 */

public class OauthTokenClient {
    /**
     * Sent unchanged as the code field of every requestToken call.
     */
    private final String code = "YOUR_AUTH_CODE";
    /**
     * Set once in the constructor and used only by requestToken; requestTokenByCookie takes its
     * own client id.
     */
    private String clientId;

    /**
     * 通过clientId 初始化
     *
     * @param clientId 设备的clientId
     */
    public OauthTokenClient(String clientId) {
        this.clientId = clientId;
    }

    /**
     * 请求TOKEN
     *
     * @param callback 结果回调
     */
    public void requestToken(final TokenCallback callback) {
        // The endpoint is fixed relative to HttpConfig.API_HOST, unlike the other two requests,
        // which take a full URL from the caller.
        final String url = HttpConfig.API_HOST + "/device/oauthByClientId";
        JSONObject jsonObject = new JSONObject();
        // A JSONException here is only printed, and the request is still sent with whatever fields
        // were set.
        try {
            jsonObject.put("cuid", CommonUtil.getDeviceUniqueID());
            jsonObject.put("client_id", clientId);
            jsonObject.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 请求网络
        HttpRequestFactory.getHttpAgent()
                .simpleRequest("POST", url, null, jsonObject.toString().getBytes(), new SimpleCallback() {
                    @Override
                    public void onFailure(CallInterface call, Exception e) {
                        callback.onError("Get token request fail, " + e.getMessage());
                    }

                    /**
                     *      {
                     *          "status": 0,
                     *          "data": {
                     *              "access_token": "<access_token>",
                     *              "expires_in": "<expires_in>",
                     *              "scope": "<scope>"
                     *          }
                     *      }
                     * @param response 网络响应
                     */
                    @Override
                    public void onResponse(IHttpResponse response) {
                        // A non-success HTTP status is reported without reading the body.
                        if (!response.isSuccessful()) {
                            callback.onError("Get token by clientId request failed!");
                            return;
                        }
                        IResponseBody body = response.body();
                        if (body != null) {
                            try {
                                String msg = body.string();
                                JSONObject jsonObject = new JSONObject(msg);
                                // optInt yields 0 when status is missing or not a number, so such
                                // a response is treated as success and goes on to read data.
                                int status = jsonObject.optInt("status");
                                if (status == 0) {
                                    // getJSONObject throws when data is absent, and the catch
                                    // below turns that into a parse-error message. optString gives
                                    // "" for missing fields, so an absent expires_in later stores
                                    // a lifetime of 0.
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    String access_token = data.optString("access_token");
                                    String expires_in = data.optString("expires_in");
                                    String scope = data.optString("scope");
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    hashMap.put("access_token", access_token);
                                    hashMap.put("expires_in", expires_in);
                                    hashMap.put("scope", scope);
                                    callback.onSuccess(hashMap);
                                } else {
                                    callback.onError("statue is " + status + ", not 0, msg:" + msg);
                                }
                            } catch (Exception e) {
                                callback.onError("Get token request fail, json parse error");
                                e.printStackTrace();
                            }
                        } else {
                            callback.onError("Get token fail, response body is null");
                        }
                    }

                    @Override
                    public void onCancel() {
                        callback.onError("Get token request was canceled.");
                    }
                });
    }

    /**
     * 根据url和cookie获取token
     */
    public void requestTokenFromUrl(String url, String cookies, final TokenCallback callback) {
        Map<String, String> headers = new HashMap<>();
        // Only the Cookie header is sent, and the request has no body.
        headers.put("Cookie", cookies);
        // 请求网络
        HttpRequestFactory.getHttpAgent()
                .simpleRequest("GET", url, headers, null, new SimpleCallback() {
                    @Override
                    public void onResponse(IHttpResponse response) {
                        if (!response.isSuccessful()) {
                            callback.onError("response failed, code = " + response.code());
                            return;
                        }
                        IResponseBody body = response.body();
                        if (body == null) {
                            callback.onError("response is null!");
                            return;
                        }
                        try {
                            String result = body.string();
                            // parseToken reports its own JSON errors, so only a failed body read
                            // reaches this catch.
                            parseToken(result, callback);
                        } catch (IOException e) {
                            e.printStackTrace();
                            callback.onError("Get token failed, read response fail.");
                        }
                    }

                    @Override
                    public void onFailure(CallInterface call, Exception e) {
                        callback.onError("Get token request failed.");
                    }

                    @Override
                    public void onCancel() {
                        callback.onError("Get token request was cancel.");
                    }
                });
    }

    private void parseToken(String response, final TokenCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // As in requestToken, a missing status counts as 0 and is accepted; any other value is
            // reported together with the server's msg field.
            int status = jsonObject.optInt("status");
            if (status != 0) {
                callback.onError("status = " + status + "msg = " + jsonObject.optString("msg"));
                return;
            }
            // Throws JSONException when data is missing, which the catch below reports; fields
            // inside data default to empty strings.
            JSONObject dataInfo = jsonObject.getJSONObject("data");
            String access_token = dataInfo.optString("access_token");
            String expires_in = dataInfo.optString("expires_in");
            String scope = dataInfo.optString("scope");
            HashMap<String, String> result = new HashMap<>();
            result.put("access_token", access_token);
            result.put("expires_in", expires_in);
            result.put("scope", scope);
            callback.onSuccess(result);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError("Get token failed, response parse fail.");
        }
    }

    /**
     * 请求TOKEN 网络请求
     */
    public void requestTokenByCookie(String url, String clientId, String cuid, String cooike, final TokenCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cuid", cuid);
            jsonObject.put("client_id", clientId);
            // The scope is always basic, and the device id and client id come from the caller
            // rather than from this object.
            jsonObject.put("scope", "basic");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", cooike);
        // 请求网络
        HttpRequestFactory.getHttpAgent()
                .simpleRequest("POST", url, headers, jsonObject.toString().getBytes(), new SimpleCallback() {
                    @Override
                    public void onResponse(IHttpResponse response) {
                        if (!response.isSuccessful()) {
                            callback.onError("response code = " + response.code());
                            return;
                        }
                        IResponseBody body = response.body();
                        if (body != null) {
                            String result = null;
                            try {
                                // Reading the body is kept apart from parsing, so a read failure
                                // ends with a single onError before parseToken runs.
                                result = body.string();
                            } catch (IOException e) {
                                e.printStackTrace();
                                callback.onError("Get token failed, read response fail.");
                                return;
                            }
                            parseToken(result, callback);
                        } else {
                            callback.onError("Get token fail, response body is null");
                        }
                    }

                    @Override
                    public void onFailure(CallInterface ci, Exception exception) {
                        callback.onError("Get token request fail, msg = " + exception.getMessage());
                    }

                    @Override
                    public void onCancel() {
                        callback.onError("Get token request was canceled.");
                    }
                });
    }

    /**
     * TOKEN回调接口
     */
    public interface TokenCallback {
        /**
         * Receives the three keys with the server's values, which may be empty strings.
         */
        void onSuccess(HashMap<String, String> tokenInfo);

        void onError(String errorMsg);
    }
}
