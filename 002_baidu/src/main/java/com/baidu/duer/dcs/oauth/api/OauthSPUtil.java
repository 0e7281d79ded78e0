package com.baidu.duer.dcs.oauth.api;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.baidu.duer.dcs.util.util.PreferenceUtil;

public class OauthSPUtil extends PreferenceUtil {
    public static final String FILE_NAME = "oauth_config";

    public static final String KEY_ACCESS_TOKEN = "access_token"; // 表示获取到的Access Token
    public static final String KEY_EXPIRES_IN = "expires_in"; // 过期时间
    public static final String KEY_REFRESH_TOKEN = "refresh_token"; // 表示更新Access Token时需要传的参数
    public static final String KEY_SCOPE = "scope"; //是Access Token最终的访问范围
    public static final String KEY_SESSION_KEY = "session_key"; // 基于http调用Open API时所需要的Session Key
    public static final String KEY_SESSION_SECRET = "session_secret"; //基于http调用Open API时计算参数签名用的签名密钥
    public static final String KEY_CREATE_TIME = "createTime";
    public static final String KEY_CLIENT_ID = "client_id";
    public static final String KEY_COOKIES = "cookies";
    public static final String KEY_BDUSS = "dueros_bduss";




    public static void clearAll(Context context){
        clear(context, FILE_NAME);
        clearWebViewCache(context);

    }

    private static void clearWebViewCache(Context context) {
        try {
            //清除WebView的cookie
            CookieSyncManager.createInstance(context);
            CookieManager.getInstance().removeAllCookie();

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void put(Context context, String key, Object object) {
        put(context, FILE_NAME, key, object);
    }

    public static Object get(Context context, String key, Object defaultObject) {
        return get(context, FILE_NAME, key, defaultObject);
    }

}
