package com.baidu.duer.dcs.oauth.api;

import com.baidu.duer.dcs.components.httpagent.HttpRequestFactory;
import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.http.IResponseBody;
import com.baidu.duer.dcs.util.http.callback.SimpleCallback;
import com.baidu.duer.dcs.util.util.CommonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAccessTokenNetUtil {

    private final String code = "<OAUTH_CODE_PLACEHOLDER>";
    private String clientId = "";

    public interface IGetAccessTokenListener {

        void onSuccessd(HashMap<String, String> hashMap);

        void onFailed(String error);
    }

    public GetAccessTokenNetUtil(String clientId) {
        this.clientId = clientId;
    }

    public void getTokenByClientId(final IGetAccessTokenListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("cuid", CommonUtil.getDeviceUniqueID());
            body.put("client_id", clientId);
            body.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequestFactory.getHttpAgent().simpleRequest(
                "POST",
                HttpConfig.API_HOST + "/device/oauthByClientId",
                null,
                body.toString().getBytes(),
                new SimpleCallback() {
                    @Override
                    public void onResponse(IHttpResponse response) {
                        String data;
                        if (!response.isSuccessful()) {
                            listener.onFailed("Get token by clientId request failed!");
                            return;
                        }

                        IResponseBody responseBody = response.body();
                        if (responseBody == null) {
                            listener.onFailed("Get token fail, response body is null");
                            return;
                        }

                        try {
                            data = "";
                            data = responseBody.string();
                            JSONObject result = new JSONObject(data);
                            int status = result.optInt("status");
                            if (status == 0) {
                                JSONObject properties = result.getJSONObject("data");
                                String accessToken = properties.optString("access_token");
                                String expires_in = properties.optString("expires_in");
                                String scope = properties.optString("scope");

                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put(OauthSPUtil.KEY_ACCESS_TOKEN, accessToken);
                                hashMap.put(OauthSPUtil.KEY_EXPIRES_IN, expires_in);
                                hashMap.put(OauthSPUtil.KEY_SCOPE, scope);

                                listener.onSuccessd(hashMap);
                            } else {
                                listener.onFailed("statue is " + status + ", not 0, msg:" + data);
                            }
                        } catch (Exception e) {
                            listener.onFailed("Get token request fail, json parse error");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(CallInterface call, Exception exception) {
                        listener.onFailed("Get token request fail, " + exception.getMessage());
                    }

                    @Override
                    public void onCancel() {
                        listener.onFailed("Get token request was canceled.");
                    }
                });
    }

    public void getTokenByCode(String url, String cookies, final IGetAccessTokenListener listener) {

        Map<String, String> header = new HashMap<>();
        header.put("Cookie", cookies);

        HttpRequestFactory.getHttpAgent().simpleRequest("GET", url, header, null,
                new SimpleCallback() {
                    @Override
                    public void onResponse(IHttpResponse response) {
                        if (!response.isSuccessful()) {
                            listener.onFailed("response failed, code = " + response.code());
                            return;
                        }
                        IResponseBody responseBody = response.body();
                        if (responseBody == null) {
                            listener.onFailed("response is null!");
                            return;
                        }
                        try {
                            // 解析token信息
                            String res = responseBody.string();
                            parseTokenInfo(res, listener);
                        } catch (IOException e) {
                            e.printStackTrace();
                            listener.onFailed("Get token failed, read response fail.");
                        }
                    }

                    @Override
                    public void onFailure(CallInterface call, Exception exception) {
                        listener.onFailed("Get token request failed.");
                    }

                    @Override
                    public void onCancel() {
                        listener.onFailed("Get token request was cancel.");
                    }
                });
    }


    private void parseTokenInfo(String res, IGetAccessTokenListener listener) {
        try {
            JSONObject result = new JSONObject(res);
            int status = result.optInt("status");
            if (status != 0) {
                listener.onFailed("status = " + status + "msg = " + result.optString("msg"));
                return;
            }

            JSONObject data = result.getJSONObject("data");
            String accesToken = data.optString("access_token");
            String expiresIn = data.optString("expires_in");
            String scope = data.optString("scope");

            HashMap<String, String> map = new HashMap<>();
            map.put(OauthSPUtil.KEY_ACCESS_TOKEN, accesToken);
            map.put(OauthSPUtil.KEY_EXPIRES_IN, expiresIn);
            map.put(OauthSPUtil.KEY_SCOPE, scope);

            listener.onSuccessd(map);

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailed("Get token failed, response parse fail.");
        }
    }

    public void doRefreshToken(String url, String clientId, String cuid, String cookies,
                               final IGetAccessTokenListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("cuid", cuid);
            body.put("client_id", clientId);
            body.put("scope", "basic");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> header = new HashMap<>();
        header.put("Cookie", cookies);

        HttpRequestFactory.getHttpAgent().simpleRequest("POST", url, header, body.toString().getBytes(),
                new SimpleCallback() {
                    @Override
                    public void onResponse(IHttpResponse response) {
                        if (!response.isSuccessful()) {
                            listener.onFailed("response code = " + response.code());
                            return;
                        }
                        IResponseBody responseBody = response.body();
                        if (null == responseBody) {
                            listener.onFailed("Get token fail, response body is null");
                            return;
                        }

                        String res = null;
                        try {
                            res = responseBody.string();
                        } catch (IOException e) {
                            e.printStackTrace();
                            listener.onFailed("Get token failed, read response fail.");
                            return;
                        }
                        parseTokenInfo(res, listener);
                    }

                    @Override
                    public void onFailure(CallInterface call, Exception exception) {
                        listener.onFailed("Get token request fail, msg = " + exception.getMessage());
                    }

                    @Override
                    public void onCancel() {
                        listener.onFailed("Get token request was canceled.");
                    }
                });
    }
}
