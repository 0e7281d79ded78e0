/*
 * Obtains an OAuth access token for clientId through the passport SDK's web login by username.
 * getToken returns the cached token when the token manager reports it valid; otherwise
 * loginWithAarSDK opens the login page. beforeSuccess saves the session bduss to preferences, and
 * onSuccess chains into getAccessToken, which exchanges the session bduss for a token, stores it
 * in the manager and hands it to the callback. Results from SDK callbacks are posted to the main
 * thread through handler, while the cached-token path calls back on the caller's own thread. An
 * optional IStoreRefreshToken also receives the full OAuth result.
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
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;

import java.util.HashMap;

public class PassportNormalLogin implements IOauth {
    private static final String TAG = PassportNormalLogin.class.getName();
    private Context context;
    private String clientId;
    /**
     * Bound to the main looper, so every posted callback runs on the UI thread whichever thread
     * the SDK reports on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private SimpleAccessTokenManager accessTokenManager;
    /**
     * Null until setIStoreRefreshToken is called; while null, the OAuth result is not forwarded
     * anywhere.
     */
    private IStoreRefreshToken iStoreRefreshToken;

    public PassportNormalLogin(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
        // The manager created here is used both for the validity check in getToken and for storing
        // each newly fetched token.
        accessTokenManager = new SimpleAccessTokenManager();
    }

    @Override
    public void getToken(IOauthCallback callback) {
        if (accessTokenManager.isValid()) {
            LogUtil.vc(TAG, "accessToken not Expired");
            // This branch answers synchronously on the caller's thread, not through handler; a
            // null callback gets nothing.
            if (callback != null) {
                callback.onSucceed(accessTokenManager.getAccessToken());
            }
            return;
        }
        // do refresh accessToken
        LogUtil.ic(TAG, "accessToken  Expired");
        // An expired or missing token starts an interactive login, and the callback is answered
        // later, asynchronously, once login and token exchange finish.
        loginWithAarSDK("extra_login_with_username", callback);

    }

    @Override
    public void clearAccessToken() {
        OauthSPUtil.clearAll(context);
    }

    public void setIStoreRefreshToken(IStoreRefreshToken iStoreRefreshToken) {
        this.iStoreRefreshToken = iStoreRefreshToken;
    }

    private void loginWithAarSDK(String loginType, final IOauthCallback callback) {
        PassportSDK passportSDK = PassportSDK.getInstance();
        WebLoginDTO webLoginDTO = new WebLoginDTO();
        webLoginDTO.loginType = loginType;
        passportSDK.startLogin(context, new WebAuthListener() {
            @Override
            public void onSuccess(final WebAuthResult webAuthResult) {
                LogUtil.vc(TAG,
                        "login onSuccess()登录成功（%d:%s）" + webAuthResult.getResultCode() + webAuthResult.getResultMsg() + "account type"
                                + webAuthResult.accountType);
                // Login success alone does not answer the callback; the token exchange that
                // follows reports success or failure.
                getAccessToken(callback);
            }

            @Override
            public void onFailure(final WebAuthResult webAuthResult) {
                LogUtil.vc(TAG,
                        "login onFailed()登录失败（%d:%s）" + webAuthResult.getResultCode() + webAuthResult.getResultMsg());
                LogUtil.vc(TAG, "RESULT " + webAuthResult.getResultMsg());
                if (callback != null) {
                    // Posted so onError runs on the main thread, the same as the success path.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(webAuthResult.getResultMsg());
                        }
                    });
                }
            }

            public void beforeSuccess(SapiAccount sapiAccount) {
                LogUtil.vc(TAG, "login beforeSuccess()");
                // Only a non-empty bduss is saved under dueros_bduss; a null account or empty
                // bduss leaves any earlier value in place.
                if (sapiAccount != null && !TextUtils.isEmpty(sapiAccount.bduss)) {
                    PreferenceUtil.put(context, "dueros_bduss", sapiAccount.bduss);
                }
            }
        }, webLoginDTO);
    }


    private void getAccessToken(final IOauthCallback callback) {
        // Runs only after a successful login, so the session bduss read at this call is the one
        // just obtained; it is sent with clientId to request the token.
        SapiAccountManager.getInstance().getAccountService().oauth(new SapiCallback<OAuthResult>() {
            @Override
            public void onSuccess(final OAuthResult result) {
                HashMap<String, String> authHashMap = new HashMap<>();
                authHashMap.put("access_token", result.accessToken);
                // expiresIn is kept as a decimal string, e.g. 3600 becomes "3600", since the map
                // holds strings only.
                authHashMap.put("expires_in", String.valueOf(result.expiresIn));
                // Stored before posting, so the posted runnable reads the new token back from the
                // manager.
                accessTokenManager.storeTokenInfo(authHashMap);
                LogUtil.vc(TAG, "getAccessToken onSuccess()");
                if (callback != null) {
                    // With a null callback nothing is posted, so storeAuthToken is skipped too
                    // even when a store has been set.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The caller gets the token first; the full result, with clientId,
                            // goes to the store afterwards.
                            callback.onSucceed(accessTokenManager.getAccessToken());
                            if (iStoreRefreshToken != null) {
                                iStoreRefreshToken.storeAuthToken(clientId, result);
                            }

                        }
                    });
                }
            }

            @Override
            public void onFailure(final OAuthResult result) {
                LogUtil.vc(TAG, "getAccessToken onFailure()" + result.getResultMsg());
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(result.getResultMsg());
                        }
                    });
                }

            }

            public void onStart() {
                LogUtil.vc(TAG, "授权中...");
            }

            public void onFinish() {
            }
        }, SapiAccountManager.getInstance().getSession().bduss, clientId);
    }

}
