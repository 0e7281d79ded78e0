/*
 * Obtains an access token through the Passport SDK's web login and caches it in a
 * SimpleAccessTokenManager. getToken returns the cached token while it is still valid. Otherwise
 * it starts a web login, and on login success it requests an OAuth token for the logged-in
 * session's bduss and clientId. The received token is stored, and then the caller's callback and
 * the optional IStoreRefreshToken listener are notified on the main thread. Login and token
 * failures are reported through the callback's onError.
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

/**
 * Passport登录
 */
public class PassportNormalLogin implements IOauth {
    private static final String TAG = PassportNormalLogin.class.getName();
    private SimpleAccessTokenManager accessTokenManager;
    private Context context;
    /**
     * Moves callback invocations made from SDK callbacks onto the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String clientId;
    private IStoreRefreshToken iStoreRefreshToken;

    public PassportNormalLogin(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
        accessTokenManager = new SimpleAccessTokenManager();
    }

    @Override
    public void getToken(final IOauthCallback callback) {
        if (accessTokenManager.isValid()) {
            LogUtil.vc(TAG, "accessToken not Expired");
            if (callback != null) {
                callback.onSucceed(accessTokenManager.getAccessToken());
            }
            return;
        }
        LogUtil.ic(TAG, "accessToken  Expired");
        loginWithAarSDK("extra_login_with_username", callback);
    }

    @Override
    public void clearAccessToken() {
        // Clears all OAuth data that OauthSPUtil keeps for this context.
        OauthSPUtil.clearAll(context);
    }

    /**
     * Optional listener; when it is unset, token results reach only the callback.
     */
    public void setIStoreRefreshToken(IStoreRefreshToken iStoreRefreshToken) {
        this.iStoreRefreshToken = iStoreRefreshToken;
    }

    /**
     * Starts the SDK's web login with the given login type. Success leads to getAccessToken, and
     * failure leads to onError.
     */
    private void loginWithAarSDK(String loginType, final IOauthCallback callback) {
        PassportSDK passportSDK = PassportSDK.getInstance();
        WebLoginDTO loginDTO = new WebLoginDTO();
        loginDTO.loginType = loginType;
        passportSDK.startLogin(context, new WebAuthListener() {
            public void onWebLoginSucceeded(WebAuthResult webAuthResult) {
                LogUtil.vc(TAG, "login onSuccess()登录成功（%d:%s）"
                               + webAuthResult.getResultCode() + webAuthResult.getResultMsg()
                               + "account type" + webAuthResult.accountType);
                getAccessToken(callback);
            }

            public void onWebLoginFailed(WebAuthResult webAuthResult) {
                LogUtil.vc(TAG, "login onFailed()登录失败（%d:%s）"
                               + webAuthResult.getResultCode() + webAuthResult.getResultMsg());
                LogUtil.vc(TAG, "RESULT " + webAuthResult.getResultMsg());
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
     * Requests an OAuth token from the account service using the current SDK session's bduss and
     * clientId, then stores the result or reports the failure.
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
                // expiresIn is stored as its decimal string; for example, 3600 becomes "3600".
                map.put("expires_in", String.valueOf(oAuthResult.expiresIn));
                // The token is stored before any notification, and whether or not a callback was
                // given.
                accessTokenManager.storeTokenInfo(map);
                LogUtil.vc(TAG, "getAccessToken onSuccess()");
                if (callback != null) {
                    // The refresh-token listener is invoked only inside this posted task, right
                    // after onSucceed. It is therefore not notified when callback is null.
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
                // No token is stored on this path; only the result message is forwarded to
                // onError.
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
