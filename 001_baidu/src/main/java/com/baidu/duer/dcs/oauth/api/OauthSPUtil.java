/*
 * Binds the generic preference helpers to the single oauth_config file and names the keys the
 * OAuth code stores. clearAll removes both the stored values and all WebView cookies.
 */
package com.baidu.duer.dcs.oauth.api;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.baidu.duer.dcs.util.util.PreferenceUtil;

/**
 * oauth操作存储类
 */

public class OauthSPUtil extends PreferenceUtil {
    // KEY
    public static final String KEY_ACCESS_TOKEN = "access_token";
    /**
     * AccessTokenBaseManager stores this lifetime in milliseconds, already multiplied by 1000.
     */
    public static final String KEY_EXPIRES_IN = "expires_in";
    /**
     * Wall-clock milliseconds at the moment the token was saved.
     */
    public static final String KEY_CREATE_TIME = "createTime";
    public static final String KEY_REFRESH_TOKEN = "refresh_token";
    public static final String KEY_SCOPE = "scope";
    public static final String KEY_SESSION_KEY = "session_key";
    public static final String KEY_SESSION_SECRET = "session_secret";
    public static final String KEY_CLIENT_ID = "client_id";
    public static final String KEY_COOKIES = "cookies";
    public static final String KEY_BDUSS = "dueros_bduss";
    // 文件名
    public static final String FILE_NAME = "oauth_config";

    public static void clearAll(Context context) {
        clear(context, FILE_NAME);
        clearWebViewCache(context);
    }

    private static void clearWebViewCache(Context context) {
        try {
            // CookieSyncManager is set up before CookieManager is used; any exception is printed
            // and swallowed, so clearAll returns normally after the file is cleared.
            CookieSyncManager.createInstance(context);
            CookieManager.getInstance().removeAllCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void put(Context context, String key, Object object) {
        put(context, FILE_NAME, key, object);
    }

    public static Object get(Context context, String key, Object def) {
        return get(context, FILE_NAME, key, def);
    }
}
