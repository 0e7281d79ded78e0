/*
 * Wraps PreferenceUtil so that every read, write and clear here passes the one file name
 * FILE_NAME, and holds the key names shared by the token manager, the network helper and the login
 * code.
 */
package com.baidu.duer.dcs.oauth.api;

import android.content.Context;

import com.baidu.duer.dcs.util.proguard.KeepClassAll;
import com.baidu.duer.dcs.util.util.PreferenceUtil;

/**
 * 授权模式使用的SharedPreferences
 */
@KeepClassAll
public class OauthSPUtil extends PreferenceUtil {

    /**
     * All three helpers pass this name, so each key below lives in the same preferences file.
     */
    public static final String FILE_NAME = "oauth_config";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_EXPIRES_IN = "expires_in";
    public static final String KEY_SCOPE = "scope";
    public static final String KEY_SESSION_KEY = "session_key";
    public static final String KEY_SESSION_SECRET = "session_secret";
    public static final String KEY_REFRESH_TOKEN = "refresh_token";
    public static final String KEY_CLIENT_ID = "client_id";
    public static final String KEY_COOKIES = "cookies";
    public static final String KEY_BDUSS = "dueros_bduss";

    public static void clearAll(Context context) {
        clear(context, FILE_NAME);
    }

    public static void put(Context context, String key, Object object) {
        put(context, FILE_NAME, key, object);
    }

    /**
     * Callers cast the result to the type of the default they pass, e.g. (long) with 0L for
     * KEY_EXPIRES_IN, so each key should always be written with one type.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        return get(context, FILE_NAME, key, defaultObject);
    }
}
