/*
 * Obtains an OAuth access token for clientId through the passport SDK's joint web login, passing
 * caller-supplied agreement entries to the login page. getToken returns the cached token when the
 * token manager reports it valid; otherwise loginWithAarSDK starts the login. beforeSuccess saves
 * the session bduss to preferences, and onSuccess chains into getAccessToken, which exchanges the
 * session bduss for a token, stores it and reports it on the main thread. An optional
 * IStoreRefreshToken also receives the full OAuth result. The flow matches the username login
 * class except for the login type and the agreement map.
 */
package com.baidu.duer.dcs.oauth.api.passport;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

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
import java.util.LinkedHashMap;

public class PassportUnionLogin implements IOauth {
    private static final String TAG = PassportUnionLogin.class.getName();
    private Context context;
    private String clientId;
    /**
     * Bound to the main looper, so every posted callback runs on the UI thread whichever thread
     * the SDK reports on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private SimpleAccessTokenManager accessTokenManager;
    /**
     * Null until setIStoreRefreshToken is called; while null, the OAuth result is not forwarded.
     */
    private IStoreRefreshToken iStoreRefreshToken;
    /**
     * Attached to each login request; being a LinkedHashMap, it keeps its entries in insertion
     * order.
     */
    private LinkedHashMap<String, String> agreementHashMap;

    public PassportUnionLogin(Context context, String clientId, LinkedHashMap<String, String> agreementHashMap) {
        this.context = context;
        this.clientId = clientId;
        accessTokenManager = new SimpleAccessTokenManager();
        // The map is not copied here, so the caller's later changes show up in the next login
        // request; a null map is passed on as null.
        this.agreementHashMap = agreementHashMap;
    }

    @Override
    public void getToken(IOauthCallback callback) {
        if (accessTokenManager.isValid()) {
            LogUtil.vc("accessToken", "accessToken not Expired");
            // Answered synchronously on the caller's thread, not through handler; a null callback
            // gets nothing.
            if (callback != null) {
                callback.onSucceed(accessTokenManager.getAccessToken());
            }
            return;
        }
        // do refresh accessToken
        Log.d("accessToken", "accessToken  Expired");
        // The callback is reached through getAccessToken after the login succeeds, or with onError if it fails.
        loginWithAarSDK("extra_join_login_without_third_account", callback);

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
        // The same map reference goes into each request built here.
        webLoginDTO.agreement = agreementHashMap;
        passportSDK.startLogin(context, new WebAuthListener() {
            @Override
            public void onSuccess(final WebAuthResult webAuthResult) {
                LogUtil.vc(TAG,
                        "login onSuccess()登录成功（%d:%s）" + webAuthResult.getResultCode() + webAuthResult.getResultMsg() + "account type"
                                + webAuthResult.accountType);
                // Login success alone does not answer the callback; the token exchange that
                // follows does.
                getAccessToken(callback);
            }

            @Override
            public void onFailure(final WebAuthResult webAuthResult) {
                LogUtil.vc(TAG,
                        "login onFailed()登录失败（%d:%s）" + webAuthResult.getResultCode() + webAuthResult.getResultMsg());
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
        // just obtained; it is sent with clientId.
        SapiAccountManager.getInstance().getAccountService().oauth(new SapiCallback<OAuthResult>() {
            @Override
            public void onSuccess(final OAuthResult result) {
                HashMap<String, String> authHashMap = new HashMap<>();
                authHashMap.put("access_token", result.accessToken);
                // expiresIn is kept as a decimal string, e.g. 3600 becomes "3600".
                authHashMap.put("expires_in", String.valueOf(result.expiresIn));
                // Stored before posting, so the posted runnable reads the new token back from the
                // manager.
                accessTokenManager.storeTokenInfo(authHashMap);
                LogUtil.vc(TAG, "getAccessToken onSuccess()");
                // With a null callback nothing is posted, so storeAuthToken is skipped too even
                // when a store is set.
                if (callback != null) {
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
                    // Posted so this failure reaches the caller on the main thread, like every
                    // other result from the SDK callbacks here.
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
