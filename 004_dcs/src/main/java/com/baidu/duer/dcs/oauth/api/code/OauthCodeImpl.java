/*
 * Implements IOauth with an authorization-code login. getToken returns a still-valid token at
 * once, opens OauthDialog on the authorize page when no token is stored, and renews an expired
 * token by posting the stored cookies to REFRESH_URI. After a successful dialog, the cookies are
 * saved in CookieTokenManager and the redirect URL is fetched with them through
 * AccessTokenNetUtil. The returned map is then stored, and the caller is told on the main thread
 * through handler. clearAccessToken empties the preferences, rebuilds the manager and removes
 * WebView cookies.
 */
package com.baidu.duer.dcs.oauth.api.code;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.baidu.duer.dcs.api.IOauth;
import com.baidu.duer.dcs.oauth.api.AccessTokenNetUtil;
import com.baidu.duer.dcs.oauth.api.OauthSPUtil;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.proguard.KeepClassAll;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 授权实现类
 */
@KeepClassAll
public class OauthCodeImpl implements IOauth {

    private static final String OAUTHORIZE_URL = "https://openapi.baidu.com/oauth/2.0/authorize";
    public static final String REDIRECT_URI = "https://xiaodu.baidu.com/saiya/device/oauthCallback?"
            + "client_id=YOUR_CLIENT_ID";
    /**
     * Endpoint that doRefreshToken posts the stored cookies to.
     */
    public static final String REFRESH_URI = "https://xiaodu.baidu.com/saiya/device/refreshToken";
    public static final String CANCEL_URI = "bdconnect://cancel";
    public static final String SUCCESS_URI = "bdconnect://success";
    private static final String DISPLAY_STRING = "mobile";
    /**
     * Scope used when authorize receives null permissions, which is what getToken passes.
     */
    private static final String[] DEFAULT_PERMISSIONS = {"basic"};
    private static final String LOG_TAG = "BaiduOauth";

    /**
     * Held weakly so this object does not keep the activity alive; getToken reports "Activity is
     * null" once it has been collected.
     */
    private WeakReference<Activity> activity;
    /**
     * Device id, sent as state in the authorize URL and as cuid in refresh requests.
     */
    private String cuid;
    private String clientId;
    private CookieTokenManager accessTokenManager;
    private AccessTokenNetUtil accessTokenNetUtil;
    /**
     * Main-looper handler that delivers token results arriving from network callbacks.
     */
    private Handler handler;

    public OauthCodeImpl(String clientId, Activity activity) {
        if (TextUtils.isEmpty(clientId)) {
            // The constructor throws before any field is set, so no partly built instance escapes.
            throw new IllegalArgumentException("CLIENT_ID is  null ！");
        }
        this.handler = new Handler(Looper.getMainLooper());
        this.clientId = clientId;
        this.activity = new WeakReference<>(activity);
        this.cuid = CommonUtil.getDeviceUniqueID();
        accessTokenManager = new CookieTokenManager();
        accessTokenNetUtil = new AccessTokenNetUtil(clientId);
    }

    /**
     * Gives getToken a new activity to open the login dialog on once the old one is gone.
     */
    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * @see IOauth#getToken(IOauthCallback)
     */
    @Override
    public void getToken(final IOauthCallback callback) {
        if (accessTokenManager.isValid()) {
            callback.onSucceed(accessTokenManager.getAccessToken());
            return;
        }
        // An expired but non-empty token skips this branch and is passed to doRefreshToken below.
        // doRefreshToken renews such a token from the stored cookies.
        if (TextUtils.isEmpty(accessTokenManager.getAccessToken())) {
            // token 为空，情况是第一次获取 access_token
            if (activity.get() == null) {
                callback.onError("Activity is null");
                return;
            }
            // Opens the dialog with the default scope, force_login=1, confirm_login=1 and
            // response_type code, with redirect_uri set to the get-token-by-code address plus this
            // client id.
            this.authorize(activity.get(),
                    null,
                    true,
                    true,
                    new OauthDialog.DialogListener() {
                @Override
                public void onFailure(String s) {
                    LogUtil.dcf(LOG_TAG, "DialogError " + s);
                    // Dialog failure and cancel reach the caller directly, not through handler,
                    // unlike the token results below.
                    if (null != callback) {
                        callback.onError(s);
                    }
                }

                @Override
                public void onSuccess(HashMap<String, String> params) {
                    // The cookies are saved before the token fetch, so a later doRefreshToken can
                    // use them even if this fetch fails.
                    String cookies = params.get("cookies");
                    String url = params.get("redirect_uri");
                    accessTokenManager.setCookies(cookies);
                    accessTokenNetUtil.getTokenByUrl(url, cookies, new AccessTokenNetUtil
                            .TokenCallback() {
                        @Override
                        public void onSuccess(HashMap<String, String> params) {
                            // The token is stored before the post, so the Runnable reads it back
                            // from preferences on the main thread.
                            accessTokenManager.storeTokenInfo(params);
                            if (null != callback) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSucceed(accessTokenManager.getAccessToken());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(final String errorMsg) {
                            if (null != callback) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError(errorMsg);
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void onCancel() {
                    LogUtil.dc(LOG_TAG, "login cancel");
                    if (null != callback) {
                        callback.onCancel();
                    }
                }
            }, HttpConfig.HTTP_GETTOKENBYCODE + "?client_id=" + clientId, "code");
        } else {
            doRefreshToken(callback);
        }
    }

    @Override
    public void clearAccessToken() {
        Context context = SystemServiceManager.getAppContext();
        OauthSPUtil.clearAll(context);
        // The manager is recreated after the clear, so its constructor runs against the emptied
        // store.
        accessTokenManager = new CookieTokenManager();
        clearWebViewCache(context);
    }

    private static void clearWebViewCache(Context context) {
        try {
            // The older WebView cookie API needs CookieSyncManager created before CookieManager is
            // used; any exception is printed and ignored.
            CookieSyncManager.createInstance(context);
            CookieManager.getInstance().removeAllCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doRefreshToken(final IOauthCallback listener) {
        // These are the cookies saved after the last successful login dialog, and without them no
        // refresh request is sent.
        String cookies = accessTokenManager.getCookies();
        if (TextUtils.isEmpty(cookies)) {
            // This error is delivered at once on the calling thread, while the results below are
            // posted to the main thread.
            listener.onError("cookies are null");
            return;
        }
        accessTokenNetUtil.refreshToken(REFRESH_URI, clientId,
                cuid, cookies, new AccessTokenNetUtil.TokenCallback() {
                    @Override
                    public void onSuccess(HashMap<String, String> params) {
                        // As in the first-login path, the token is stored before the posted
                        // Runnable reads it back.
                        accessTokenManager.storeTokenInfo(params);
                        if (null != listener) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSucceed(accessTokenManager.getAccessToken());
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(final String errorMsg) {
                        if (null != listener) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(errorMsg);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * 进行登录进行拉取WebView
     *
     * @param activity           activity.
     * @param permissions        permisssions.
     * @param isForceLogin       if true, 请求参数加上 force_login=1
     * @param isConfirmLogin     if true, 请求参数加上 confirm_login=1
     * @param listener           listener.
     * @param url                url.
     * @param authorizationType authorizationType.
     */
    private void authorize(Activity activity, String[] permissions, boolean isForceLogin,
                           boolean isConfirmLogin, OauthDialog.DialogListener listener, String url, String
                                   authorizationType) {
        // Set up before the dialog is created so that its WebView cookies can be synced.
        CookieSyncManager.createInstance(activity);
        Bundle params = new Bundle();
        params.putString("client_id", clientId);
        params.putString("redirect_uri", url);
        params.putString("response_type", authorizationType);
        params.putString("display", DISPLAY_STRING);
        params.putString("state", cuid);
        if (isForceLogin) {
            params.putString("force_login", "1");
        }
        if (isConfirmLogin) {
            params.putString("confirm_login", "1");
        }
        // getToken passes null here, so the scope becomes "basic"; several entries are joined with
        // spaces, e.g. {"basic","x"} gives "basic x".
        if (permissions == null) {
            permissions = DEFAULT_PERMISSIONS;
        }
        if (permissions != null && permissions.length > 0) {
            params.putString("scope", TextUtils.join(" ", permissions));
        }
        params.putString("qrcode", "1");
        // CommonUtil.encodeUrl builds the query string from the bundle, including state=cuid and
        // qrcode=1.
        String url_endpoint = OAUTHORIZE_URL + "?" + CommonUtil.encodeUrl(params);
        LogUtil.dc(LOG_TAG, "url:" + url_endpoint);
        // Without the INTERNET permission only an alert is shown, and the listener receives no
        // call.
        if (activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager
                .PERMISSION_GRANTED) {
            CommonUtil.showAlert(activity, "没有权限", "应用需要访问互联网的权限");
        } else {
            // A finishing activity gets no dialog, and the listener again receives no call.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            new OauthDialog(activity, url_endpoint, listener).show();
        }
    }

}
