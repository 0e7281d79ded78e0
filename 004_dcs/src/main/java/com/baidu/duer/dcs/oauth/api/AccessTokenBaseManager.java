/*
 * Keeps the OAuth access token and its expiry in the oauth_config preferences through OauthSPUtil.
 * On construction it reads the stored expiry and clears the stored data when an expiry is set and
 * already past. storeTokenInfo writes the token and an absolute expiry in milliseconds, and
 * isValid checks both against the clock. getAccessToken and getAccessTokenInfo read the stored
 * values back, with empty-string or zero defaults.
 */
package com.baidu.duer.dcs.oauth.api;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.duer.dcs.util.proguard.KeepClassAll;
import com.baidu.duer.dcs.util.util.DateUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import java.util.HashMap;

/**
 * 授权模式使用的manager
 */
@KeepClassAll
public abstract class AccessTokenBaseManager {

    private final static String TAG = "AccessTokenManager";

    /**
     * Application context, set in the constructor before initTokenInfo runs, because that method
     * reads preferences through it.
     */
    protected Context context;

    public AccessTokenBaseManager() {
        context = SystemServiceManager.getAppContext();
        initTokenInfo();
    }

    private void initTokenInfo() {
        // 0 means no expiry was ever stored, and in that case the data is left as it is.
        long expiresIn = (long) OauthSPUtil.get(context, OauthSPUtil.KEY_EXPIRES_IN, 0L);
        long currentTime = System.currentTimeMillis();

        LogUtil.ic(TAG, "accessToken expires:" + expiresIn);
        LogUtil.ic(TAG, "accessToken expires:" + DateUtil.format(expiresIn));
        // Example: a stored expiry of 1000 with the clock at 2000 clears the data, while a stored
        // 0 keeps it.
        if ((expiresIn != 0) && (expiresIn < currentTime)) { // 存储过期,清除过期数据
            LogUtil.ic(TAG, "accessToken sweep data  ");
            clearToken();
        }
    }

    public void clearToken() {
        LogUtil.ic(TAG, "accessToken expired , so clearToken");
        // Subclasses and outside callers can reach this method, and initTokenInfo uses the same
        // path for expired data.
        OauthSPUtil.clearAll(context);
    }

    /**
     * A null or empty map writes nothing. expires_in is stored as now plus its value multiplied by
     * 1000, e.g. "2592000" becomes now + 2592000000. isValid() and initTokenInfo() compare that number directly with
     * System.currentTimeMillis().
     */
    public void storeTokenInfo(HashMap<String, String> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        String accessToken = params.get(OauthSPUtil.KEY_ACCESS_TOKEN);
        long expiresIn = 0L;
        String expires_in = params.get(OauthSPUtil.KEY_EXPIRES_IN);
        if (!TextUtils.isEmpty(expires_in)) {
            // A value that is not a number makes Long.parseLong throw NumberFormatException before
            // anything is written.
            expiresIn = System.currentTimeMillis() + Long.parseLong(expires_in) * 1000L;
        }
        // The token is written even when its key is absent from the map, and an absent or empty
        // expires_in stores 0, which isValid treats as invalid.
        OauthSPUtil.put(context, OauthSPUtil.KEY_ACCESS_TOKEN, accessToken);
        OauthSPUtil.put(context, OauthSPUtil.KEY_EXPIRES_IN, expiresIn);
    }

    public boolean isValid() {
        String accessToken = (String) OauthSPUtil.get(context, OauthSPUtil.KEY_ACCESS_TOKEN, "");
        long expiresIn = (long) OauthSPUtil.get(context, OauthSPUtil.KEY_EXPIRES_IN, 0L);
        // All three conditions must hold, so a token stored without an expiry is never reported as
        // valid.
        return (!TextUtils.isEmpty(accessToken) && (expiresIn != 0) && (System.currentTimeMillis() < expiresIn));
    }

    public String getAccessToken() {
        String accessToken = (String) OauthSPUtil.get(context, OauthSPUtil.KEY_ACCESS_TOKEN, "");
        return accessToken;
    }

    /**
     * Missing entries come back as empty strings, and a missing expiry comes back as "0".
     */
    public HashMap<String, String> getAccessTokenInfo() {
        HashMap<String, String> params = new HashMap<>();
        params.put(OauthSPUtil.KEY_ACCESS_TOKEN,
                (String) OauthSPUtil.get(context, OauthSPUtil.KEY_ACCESS_TOKEN, ""));
        params.put(OauthSPUtil.KEY_EXPIRES_IN,
                "" + (long) OauthSPUtil.get(context, OauthSPUtil.KEY_EXPIRES_IN, 0L));
        params.put(OauthSPUtil.KEY_SCOPE,
                (String) OauthSPUtil.get(context, OauthSPUtil.KEY_SCOPE, ""));
        params.put(OauthSPUtil.KEY_SESSION_KEY,
                (String) OauthSPUtil.get(context, OauthSPUtil.KEY_SESSION_KEY, ""));
        params.put(OauthSPUtil.KEY_SESSION_SECRET,
                (String) OauthSPUtil.get(context, OauthSPUtil.KEY_SESSION_SECRET, ""));
        return params;
    }
}
