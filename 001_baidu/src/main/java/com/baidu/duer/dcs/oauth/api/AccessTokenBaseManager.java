/*
 * Keeps one OAuth access token in the oauth_config preferences and judges whether it is valid from
 * the stored lifetime and save time. Construction purges an expired token. storeTokenInfo saves a
 * new token with the current time, and isValid, getAccessToken and getAccessTokenInfo read it
 * back.
 */
package com.baidu.duer.dcs.oauth.api;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import java.util.HashMap;

/**
 * AccessToken管理类
 * 用于管控AccessToken的缓存管理
 */

public abstract class AccessTokenBaseManager {

    private final static String TAG = "AccessTokenBaseManager";
    protected Context context = SystemServiceManager.getAppContext();

    public AccessTokenBaseManager() {
        initTokenInfo();
    }

    private void initTokenInfo() {
        long expiresIn = (long) OauthSPUtil.get(context, OauthSPUtil.KEY_EXPIRES_IN, 0l);
        long createTime = (long) OauthSPUtil.get(context, OauthSPUtil.KEY_CREATE_TIME, 0l);
        long currentTime = System.currentTimeMillis();
        // Both values are in milliseconds: for example, createTime 1,000,000 and a stored lifetime
        // of 2,592,000,000 give expireTime 2,593,000,000.
        long expireTime = expiresIn + createTime;
        LogUtil.dc(TAG, "accessToken expireTime:" + expireTime);
        LogUtil.dc(TAG, "accessToken expireTime:" + CommonUtil.formatToDataTime(expireTime));
        // A zero sum means nothing was stored, so nothing is cleared; a past expiry wipes the
        // whole preference file and the WebView cookies.
        if (expireTime != 0 && expireTime < currentTime) {
            LogUtil.dc(TAG, "accessToken sweep data  ");
            clearToken();
        }
    }

    public void clearToken() {
        LogUtil.dc(TAG, "accessToken expired , so clearToken");
        OauthSPUtil.clearAll(context);
    }

    public void storeTokenInfo(HashMap<String, String> result) {
        if (result == null || result.isEmpty()) {
            return;
        }
        LogUtil.dc(TAG, "accessToken storeTokenInfo:" + result.keySet());
        String accessToken = result.get("access_token");
        String expire = result.get("expires_in");
        long expiresIn = 0;
        if (!TextUtils.isEmpty(expire)) {
            // 有效期x1000，转毫秒值
            expiresIn = Long.parseLong(expire) * 1000;
        }
        OauthSPUtil.put(context, OauthSPUtil.KEY_ACCESS_TOKEN, accessToken);
        // The save time is taken here, so expiry counts from the moment of storing.
        OauthSPUtil.put(context, OauthSPUtil.KEY_CREATE_TIME, System.currentTimeMillis());
        OauthSPUtil.put(context, OauthSPUtil.KEY_EXPIRES_IN, expiresIn);
    }

    public boolean isValid() {
        String accessToken = (String) OauthSPUtil.get(context, OauthSPUtil.KEY_ACCESS_TOKEN, "");
        long expiresIn = (long) OauthSPUtil.get(context, OauthSPUtil.KEY_EXPIRES_IN, 0l);
        long createTime = (long) OauthSPUtil.get(context, OauthSPUtil.KEY_CREATE_TIME, 0l);
        long expireTime = expiresIn + createTime;
        // Requires a non-empty token and a non-zero expiry still in the future; reaching the
        // expiry exactly counts as expired.
        return !TextUtils.isEmpty(accessToken) && expireTime != 0 &&
                System.currentTimeMillis() < expireTime;
    }

    public String getAccessToken() {
        return (String) OauthSPUtil.get(context, OauthSPUtil.KEY_ACCESS_TOKEN, "");
    }

    public HashMap<String, String> getAccessTokenInfo() {
        HashMap<String, String> accessTokenInfo = new HashMap<>();
        accessTokenInfo.put(OauthSPUtil.KEY_ACCESS_TOKEN,
                (String) OauthSPUtil.get(context, OauthSPUtil.KEY_ACCESS_TOKEN, ""));
        // The lifetime comes back in milliseconds, as stored, not in the server's seconds.
        accessTokenInfo.put(OauthSPUtil.KEY_EXPIRES_IN,
                (long) OauthSPUtil.get(context, OauthSPUtil.KEY_EXPIRES_IN, 0L) + "");
        accessTokenInfo.put(OauthSPUtil.KEY_SCOPE,
                (String) OauthSPUtil.get(context, OauthSPUtil.KEY_SCOPE, ""));
        accessTokenInfo.put(OauthSPUtil.KEY_SESSION_KEY,
                (String) OauthSPUtil.get(context, OauthSPUtil.KEY_SESSION_KEY, ""));
        accessTokenInfo.put(OauthSPUtil.KEY_SESSION_SECRET,
                (String) OauthSPUtil.get(context, OauthSPUtil.KEY_SESSION_SECRET, ""));
        return accessTokenInfo;
    }
}
