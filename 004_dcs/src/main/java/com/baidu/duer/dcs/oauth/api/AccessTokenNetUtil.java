/*
 * Requests OAuth tokens over HTTP through the shared HttpAgent and reports the result to a
 * TokenCallback. There are three entry points: a POST that sends the device id, client id and
 * code, a GET to a redirect URL that carries cookies, and a POST that refreshes using cookies. The
 * two cookie paths share parseTokenResponse, while the client-id path parses the response inline.
 * Each path reports either onSuccess with a map of access_token, expires_in and scope, or
 * onFailure with a message.
 */
package com.baidu.duer.dcs.oauth.api;

import android.text.TextUtils;

import com.baidu.duer.dcs.http.HttpAgent;
import com.baidu.duer.dcs.http.HttpCall;
import com.baidu.duer.dcs.http.HttpRequestParams;
import com.baidu.duer.dcs.http.HttpResponse;
import com.baidu.duer.dcs.http.callback.HttpCallback;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类为获取Token的工具类
 */

public class AccessTokenNetUtil {
    /**
     * Sent as the "code" field of the body in getTokenByClientId.
     */
    private final String appCode = "YOUR_APP_CODE";
    /**
     * Used only by getTokenByClientId; refreshToken takes its own clientId argument.
     */
    private String clientId;

    public AccessTokenNetUtil(String clientId) {
        this.clientId = clientId;
    }

    public void getTokenByClientId(final TokenCallback callback) {
        JSONObject jsonObjectbase = new JSONObject();
        try {
            jsonObjectbase.put("cuid", CommonUtil.getDeviceUniqueID());
            jsonObjectbase.put("client_id", clientId);
            jsonObjectbase.put("code", appCode);
        } catch (JSONException e) {
            // The error is only printed, and the request still goes out with whichever fields were
            // added before the failure.
            e.printStackTrace();
        }
        // The body is the JSON text encoded with the default charset, and no headers are set on
        // this request.
        HttpRequestParams httpRequestParams =
                new HttpRequestParams.Builder()
                .url(HttpConfig.HTTP_GETTOKENBYCLIENTID)
                .bodyByte(jsonObjectbase.toString().getBytes())
                .build();
        HttpAgent.getInstance().post(httpRequestParams, new HttpCallback() {
            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                // A response that is not successful is reported without its body being read.
                if (!response.isSuccessful()) {
                    callback.onFailure("Get token by clientId request failed!");
                    return;
                }

                try {
                    String resultData = response.body();
                    if (TextUtils.isEmpty(resultData)) {
                        callback.onFailure("Get token fail, response body is null");
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(resultData);
                    // optInt gives 0 when status is missing, so a body with neither status nor
                    // data reaches getJSONObject("data"), which throws and ends in the parse-error
                    // message.
                    int statue = jsonObject.optInt("status");
                    if (statue == 0) {
                        JSONObject dataJSONObject = jsonObject.getJSONObject("data");
                        // optString gives an empty string for absent fields, so the map can hold
                        // empty values, and storeTokenInfo later stores an empty expires_in as 0.
                        String accessToken = dataJSONObject.optString(OauthSPUtil.KEY_ACCESS_TOKEN);
                        String expiresIn = dataJSONObject.optString(OauthSPUtil.KEY_EXPIRES_IN);
                        String scope = dataJSONObject.optString(OauthSPUtil.KEY_SCOPE);
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put(OauthSPUtil.KEY_ACCESS_TOKEN, accessToken);
                        params.put(OauthSPUtil.KEY_EXPIRES_IN, expiresIn);
                        params.put(OauthSPUtil.KEY_SCOPE, scope);
                        callback.onSuccess(params);
                    } else {
                        // The whole raw body is included in the failure message.
                        callback.onFailure("statue is " + statue + ", not 0" + ", msg:" + resultData);
                    }
                } catch (Exception e) {
                    callback.onFailure("Get token request fail, json parse error");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(HttpCall call, Exception e, int retryCount) {
                callback.onFailure("Get token request fail, " + e.getMessage());
            }

            @Override
            public void onCancel() {
                callback.onFailure("Get token request was canceled.");
            }
        });
    }

    /**
     * The cookies string goes into the Cookie header unchanged; OauthCodeImpl passes the
     * redirect_uri and cookies returned by the login dialog.
     */
    public void getTokenByUrl(String url, String cookies, final TokenCallback callback) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Cookie", cookies);
        HttpRequestParams httpRequestParams =
                new HttpRequestParams.Builder()
                .url(url)
                .headers(headers)
                .build();
        HttpAgent.getInstance().get(httpRequestParams, new HttpCallback() {
            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                if (!response.isSuccessful()) {
                    callback.onFailure("response failed, code = " + response.code());
                    return;
                }
                String resultStr = response.body();
                if (TextUtils.isEmpty(resultStr)) {
                    callback.onFailure("response is null!");
                    return;
                }

                // Status and data handling is shared with refreshToken.
                parseTokenResponse(resultStr, callback);
            }

            @Override
            public void onError(HttpCall call, Exception e, int retryCount) {
                // Unlike the other error paths, this message leaves out the exception text.
                callback.onFailure("Get token request failed.");
            }

            @Override
            public void onCancel() {
                callback.onFailure("Get token request was cancel.");
            }
        });
    }

    /**
     * Unlike the inline parsing in getTokenByClientId, a non-zero status reports the server's msg
     * field, and only JSONException is caught.
     */
    private void parseTokenResponse(String resultStr, final TokenCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject(resultStr);
            int status = jsonObject.optInt("status");
            if (status != 0) {
                String msg = jsonObject.optString("msg");
                // There is no separator between the parts, so status 5 with msg "bad" gives
                // "status = 5msg = bad".
                callback.onFailure("status = " + status + "msg = " + msg);
                return;
            }
            // A missing data object throws JSONException and ends in the parse-failure message.
            JSONObject dataJSONObject = jsonObject.getJSONObject("data");
            String accessToken = dataJSONObject.optString(OauthSPUtil.KEY_ACCESS_TOKEN);
            String expiresIn = dataJSONObject.optString(OauthSPUtil.KEY_EXPIRES_IN);
            String scope = dataJSONObject.optString(OauthSPUtil.KEY_SCOPE);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(OauthSPUtil.KEY_ACCESS_TOKEN, accessToken);
            params.put(OauthSPUtil.KEY_EXPIRES_IN, expiresIn);
            params.put(OauthSPUtil.KEY_SCOPE, scope);
            callback.onSuccess(params);

        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure("Get token failed, response parse fail.");
        }
    }

    /**
     * The refresh sends cookies instead of a refresh token, and the scope is fixed to "basic".
     */
    public void refreshToken(String refreshUrl, String clientId,
                             String cuid, String cookies,
                             final TokenCallback callback) {
        JSONObject jsonObjectbase = new JSONObject();
        try {
            jsonObjectbase.put("cuid", cuid);
            jsonObjectbase.put("client_id", clientId);
            jsonObjectbase.put("scope", "basic");

        } catch (JSONException e) {
            // As in getTokenByClientId, the request is still sent after a JSON error.
            e.printStackTrace();
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Cookie", cookies);
        HttpRequestParams httpRequestParams =
                new HttpRequestParams.Builder()
                        .url(refreshUrl)
                        .headers(headers)
                        .bodyByte(jsonObjectbase.toString().getBytes())
                        .build();
        HttpAgent.getInstance().post(httpRequestParams, new HttpCallback() {
            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                if (!response.isSuccessful()) {
                    callback.onFailure("response code = " + response.code());
                    return;
                }

                String resultData = response.body();
                if (TextUtils.isEmpty(resultData)) {
                    callback.onFailure("Get token fail, response body is null");
                    return;
                }
                parseTokenResponse(resultData, callback);
            }

            @Override
            public void onError(HttpCall call, Exception e, int retryCount) {
                callback.onFailure("Get token request fail, msg = " + e.getMessage());
            }

            @Override
            public void onCancel() {
                callback.onFailure("Get token request was canceled.");
            }
        });
    }

    /**
     * On success the map holds the three OauthSPUtil keys, and expires_in is still the raw seconds
     * string from the server.
     */
    public interface TokenCallback {
        void onSuccess(HashMap<String, String> params);

        void onFailure(String errorMsg);
    }
}
