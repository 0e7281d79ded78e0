/*
 * Supplies an IOauth token through a request that needs only the client id, and caches it in
 * SilentAccessTokenManager. When the cached token is still valid, getToken answers at once on the
 * calling thread. Otherwise it fetches through AccessTokenNetUtil, stores the result, and posts
 * success or failure to the main thread. clearAccessToken wipes all OauthSP storage for the
 * application context.
 */
package com.baidu.duer.dcs.oauth.api.silent;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.duer.dcs.api.IOauth;
import com.baidu.duer.dcs.oauth.api.AccessTokenNetUtil;
import com.baidu.duer.dcs.oauth.api.OauthSPUtil;
import com.baidu.duer.dcs.util.proguard.KeepClassAll;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import java.util.HashMap;

@KeepClassAll
public class SilentLoginImpl implements IOauth {
    public String clientId;
    public SilentAccessTokenManager accessTokenManager;
    private AccessTokenNetUtil accessTokenSilentUtil;
    /**
     * Bound to the main looper, so callbacks that follow a network response run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public SilentLoginImpl( String clientId) {
        // Rejects a null or empty client id before any manager or network helper is built.
        if (TextUtils.isEmpty(clientId)) {
            throw new IllegalArgumentException("client id can not be null");
        }
        this.clientId = clientId;
        accessTokenManager = new SilentAccessTokenManager();
        accessTokenSilentUtil =  new AccessTokenNetUtil(clientId);
    }

    @Override
    public void getToken(final IOauthCallback oauthCallback) {
        // On this fast path the callback runs synchronously on the caller's thread and is not
        // posted.
        if (accessTokenManager.isValid()) {
            LogUtil.dc("accessToken","accessToken not Expired");
            if (oauthCallback != null) {
                oauthCallback.onSucceed(accessTokenManager.getAccessToken());
            }
            return;
        }
        LogUtil.dc("accessToken","accessToken  Expired");
        accessTokenSilentUtil.getTokenByClientId(new AccessTokenNetUtil.TokenCallback() {
            @Override
            public void onSuccess(HashMap<String, String> tokenMap) {
                // The token is stored before the post, so getAccessToken inside the runnable
                // returns the freshly fetched token.
                accessTokenManager.storeTokenInfo(tokenMap);
                if (oauthCallback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            oauthCallback.onSucceed(accessTokenManager.getAccessToken());
                        }
                    });
                }
            }

            @Override
            public void onFailure(final String errorMessage) {
                if (oauthCallback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            oauthCallback.onError(errorMessage);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void clearAccessToken() {
        // Clears every entry kept by OauthSPUtil for the application context, not only the silent
        // token.
        OauthSPUtil.clearAll(SystemServiceManager.getAppContext());
    }
}
