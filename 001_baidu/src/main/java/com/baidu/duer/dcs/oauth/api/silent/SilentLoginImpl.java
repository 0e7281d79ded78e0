/*
 * Supplies an OAuth access token to callers. When the token manager reports its token valid, the
 * token is returned at once. Otherwise the token client fetches a new one, the returned map is
 * stored in the manager, and the token is read back from it. Results of a fetch are posted through
 * a handler on the main looper, while the cached path calls back on the caller's own thread.
 * clearAccessToken delegates to OauthSPUtil.clearAll using the application context from
 * SystemServiceManager.
 */
package com.baidu.duer.dcs.oauth.api.silent;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.duer.dcs.oauth.api.OauthSPUtil;
import com.baidu.duer.dcs.oauth.api.OauthTokenClient;
import com.baidu.duer.dcs.systeminterface.IOauth;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import java.util.HashMap;

public class SilentLoginImpl implements IOauth {

    /**
     * Bound to the main looper so results of a network fetch reach the callback on the main
     * thread, whatever thread requestToken reports on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public SilentAccessTokenManager accessTokenManager;
    private OauthTokenClient accessTokenSilentUtil;
    public String clientId;

    public SilentLoginImpl(String clientId) {
        // Null and empty ids are both rejected before any collaborator is built, so the token
        // client is never created without an id.
        if (TextUtils.isEmpty(clientId)) {
            throw new IllegalArgumentException("client id can not be null");
        }
        this.clientId = clientId;
        this.accessTokenManager = new SilentAccessTokenManager();
        accessTokenSilentUtil = new OauthTokenClient(clientId);
    }

    /**
     * 获取accessToken
     */
    @Override
    public void getToken(final IOauthCallback callback) {
        // On this cached path the callback runs synchronously on the calling thread, unlike the
        // fetch path below, which posts to the main thread.
        if (accessTokenManager.isValid()) {
            LogUtil.dc("accessToken", "accessToken not Expired");
            if (callback != null) {
                callback.onSucceed(accessTokenManager.getAccessToken());
            }
            return;
        }
        LogUtil.dc("accessToken", "accessToken  Expired");
        // Nothing tracks a fetch in progress, so each getToken call made while the token is
        // invalid starts its own request.
        accessTokenSilentUtil.requestToken(new OauthTokenClient.TokenCallback() {
            @Override
            public void onSuccess(HashMap<String, String> map) {
                // The token is stored on the token client's callback thread before posting; the
                // runnable then reads it from the manager when it runs, not from the map.
                accessTokenManager.storeTokenInfo(map);
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSucceed(accessTokenManager.getAccessToken());
                        }
                    });
                }


            }

            @Override
            public void onError(final String message) {
                // With a null callback the error message is dropped without any other report.
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(message);
                        }
                    });
                }
            }
        });

    }

    /**
     * 清除存储在sp中的accessToken信息
     */
    @Override
    public void clearAccessToken() {
        OauthSPUtil.clearAll(SystemServiceManager.getAppContext());
    }
}
