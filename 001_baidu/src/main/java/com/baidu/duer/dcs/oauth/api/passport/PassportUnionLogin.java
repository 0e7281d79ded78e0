/*
 * Obtains an access token through the Passport SDK's join-login web flow, passing caller-supplied
 * agreement entries with the login request. getToken reuses a still-valid token from
 * SimpleAccessTokenManager. Otherwise it starts the web login and saves the bduss from the SDK's
 * beforeSuccess hook. On success it requests an OAuth token for the session bduss and clientId.
 * The token is stored, then the callback and the optional IStoreRefreshToken are notified on the
 * main thread; failures reach onError.
 */
package com.baidu.duer.dcs.oauth.api.passport;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.duer.dcs.oauth.api.OauthSPUtil;
import com.baidu.duer.dcs.oauth.api.SimpleAccessTokenManager;
import com.baidu.duer.dcs.systeminterface.IOauth;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.PreferenceUtil;
import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.result.OAuthResult;
import com.baidu.sapi2.result.SapiResult;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Passport联合登录
 */
public class PassportUnionLogin implements IOauth {
    private static final String TAG = PassportUnionLogin.class.getName();
    private Context context;
    private String clientId;
    private SimpleAccessTokenManager accessTokenManager;
    /**
     * The LinkedHashMap keeps the caller's insertion order, and this same map instance is set on
     * each login request.
     */
    private LinkedHashMap<String, String> agreementHashMap;
    private IStoreRefreshToken iStoreRefreshToken;

    /**
     * Delivers every asynchronous callback notification on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public PassportUnionLogin(Context context, String clientId,
                              LinkedHashMap<String, String> agreementHashMap) {
        this.context = context;
        this.clientId = clientId;
        accessTokenManager = new SimpleAccessTokenManager();
        this.agreementHashMap = agreementHashMap;
    }

    @Override
    public void getToken(final IOauthCallback callback) {
        if (accessTokenManager.isValid()) {
            LogUtil.vc("accessToken", "accessToken not Expired");
            if (callback != null) {
                callback.onSucceed(accessTokenManager.getAccessToken());
            }
            return;
        }
        LogUtil.dc("accessToken", "accessToken  Expired");
        // The agreement map is attached to this same request in loginWithAarSDK.
        loginWithAarSDK("extra_join_login_without_third_account", callback);
    }

    @Override
    public void clearAccessToken() {
        // Clears all OAuth data that OauthSPUtil keeps for this context.
        OauthSPUtil.clearAll(context);
    }

    public void setIStoreRefreshToken(IStoreRefreshToken iStoreRefreshToken) {
        this.iStoreRefreshToken = iStoreRefreshToken;
    }

    private void loginWithAarSDK(String loginType, final IOauthCallback callback) {
        PassportSDK passportSDK = PassportSDK.getInstance();
        WebLoginDTO loginDTO = new WebLoginDTO();
        loginDTO.loginType = loginType;
        // Attached on every login, so each attempt carries the caller's agreement entries.
        loginDTO.agreement = agreementHashMap;
        passportSDK.startLogin(context, new WebAuthListener() {
            // Web login success alone stores nothing; the token comes from the follow-up OAuth
            // request.
            public void onWebLoginSucceeded(WebAuthResult webAuthResult) {
                LogUtil.vc(TAG, "login onSuccess()登录成功（%d:%s）"
                               + webAuthResult.getResultCode() + webAuthResult.getResultMsg()
                               + "account type" + webAuthResult.accountType);
                getAccessToken(callback);
            }

            // Failure is logged and reported to the callback on the main thread.
            public void onWebLoginFailed(final WebAuthResult webAuthResult) {
                LogUtil.vc(TAG, "login onFailed()登录失败（%d:%s）"
                               + webAuthResult.getResultCode() + webAuthResult.getResultMsg());
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(webAuthResult.getResultMsg());
                        }
                    });
                }
            }

            @Override
            public void beforeSuccess(SapiAccount session) {
                LogUtil.vc(TAG, "login beforeSuccess()");
                if (session != null && !TextUtils.isEmpty(session.bduss)) {
                    PreferenceUtil.put(context, "dueros_bduss", session.bduss);
                }
            }

            @Override
            public void onFailure(WebAuthResult webAuthResult) {
                onWebLoginFailed(webAuthResult);
            }

            @Override
            public void onSuccess(WebAuthResult webAuthResult) {
                onWebLoginSucceeded(webAuthResult);
            }
        }, loginDTO);
    }

    /**
     * Requests an OAuth token for the current SDK session's bduss and clientId. The result is
     * stored and reported through handleAccessTokenSuccess or handleAccessTokenFailure.
     */
    private void getAccessToken(final IOauthCallback callback) {
        SapiAccountManager.getInstance().getAccountService().oauth(new SapiCallback<OAuthResult>() {
            @Override
            public void onStart() {
                LogUtil.vc(TAG, "授权中...");
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(OAuthResult oAuthResult) {
                handleAccessTokenSuccess(oAuthResult);
            }

            @Override
            public void onFailure(OAuthResult oAuthResult) {
                handleAccessTokenFailure(oAuthResult);
            }

            void handleAccessTokenSuccess(final OAuthResult oAuthResult) {
                HashMap<String, String> map = new HashMap<>();
                map.put("access_token", oAuthResult.accessToken);
                // expiresIn is stored as a decimal string; for example, 86400 becomes "86400".
                map.put("expires_in", String.valueOf(oAuthResult.expiresIn));
                // The token is stored before any notification, even when callback is null.
                accessTokenManager.storeTokenInfo(map);
                LogUtil.vc(TAG, "getAccessToken onSuccess()");
                if (callback != null) {
                    // onSucceed runs first, then the refresh-token listener if one is set. With a
                    // null callback neither runs.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSucceed(accessTokenManager.getAccessToken());
                            // 回调给第三方，可以用这里的结果，refresh token
                            if (iStoreRefreshToken != null) {
                                iStoreRefreshToken.storeAuthToken(clientId, oAuthResult);
                            }
                        }
                    });
                }
            }

            void handleAccessTokenFailure(final OAuthResult oAuthResult) {
                // No token is stored here; only the result message is passed to onError.
                LogUtil.vc(TAG, "getAccessToken onFailure()" + oAuthResult.getResultMsg());
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(oAuthResult.getResultMsg());
                        }
                    });
                }
            }
        }, SapiAccountManager.getInstance().getSession().bduss, clientId);
    }
}
