package com.baidu.duer.dcs.oauth.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import java.util.HashMap;

public abstract class AccessTokenBaseManager {
    private static final String TAG = "AccessTokenBaseManager";

    protected Context context = SystemServiceManager.getAppContext();

    public AccessTokenBaseManager() {
        initTokenInfo();
    }

    private void initTokenInfo() {
        long expires_in = (long) OauthSPUtil.get(context, OauthSPUtil.KEY_EXPIRES_IN, 0L);
        long createTime = (long) OauthSPUtil.get(context, OauthSPUtil.KEY_CREATE_TIME, 0L);
        long nowTime = System.currentTimeMillis();
        long expireTime = createTime + expires_in;
        Log.d(TAG, "accessToken expireTime:" + expireTime);
        Log.d(TAG, "accessToken expireTime:" + CommonUtil.formatToDataTime(expireTime));
        if (expireTime != 0 && expireTime < nowTime) {
            Log.d(TAG, "accessToken sweep data  ");
            clearToken();
        }
    }

    public void clearToken() {
        Log.d(TAG, "accessToken expired , so clearToken");
        OauthSPUtil.clearAll(context);
    }

    /**
     * 根据Map<String, String>类型的HashMap 存储相关信息<p>
     * 支持：access_token,expires_in
     *
     * @param tokenMap token信息
     */
    public void storeTokenInfo(HashMap<String, String> tokenMap) {
        if (tokenMap == null || tokenMap.isEmpty()) {
            return;
        }
        Log.d(TAG, "accessToken storeTokenInfo:" + tokenMap.keySet());
        String accessToken = tokenMap.get(OauthSPUtil.KEY_ACCESS_TOKEN);
        long expireTime = 0;
        String expiresIn = tokenMap.get(OauthSPUtil.KEY_EXPIRES_IN);
        if (!TextUtils.isEmpty(expiresIn)) {
            expireTime = Long.parseLong(expiresIn) * 1000; // token有效期
        }
        //存储token信息到sp文件
        OauthSPUtil.put(context, OauthSPUtil.KEY_ACCESS_TOKEN, accessToken);
        OauthSPUtil.put(context, OauthSPUtil.KEY_CREATE_TIME, System.currentTimeMillis());
        OauthSPUtil.put(context, OauthSPUtil.KEY_EXPIRES_IN, expireTime);
    }

    /**
     * 是否Token有效。
     *
     * @return true 有效，false无效。
     */
    public boolean isValid() {
        //从sp文件中读取token和过期时间
        String accessToken = (String) OauthSPUtil.get(context, OauthSPUtil.KEY_ACCESS_TOKEN, "");
        long expiresIn = (long) OauthSPUtil.get(context, OauthSPUtil.KEY_EXPIRES_IN, 0L);
        long createTime = (long) OauthSPUtil.get(context, OauthSPUtil.KEY_CREATE_TIME, 0L);
        long expireTime = createTime + expiresIn;

        return !TextUtils.isEmpty(accessToken) && expireTime != 0 && System.currentTimeMillis() < expireTime;
    }

    public String getAccessToken() {
        return (String) OauthSPUtil.get(context, OauthSPUtil.KEY_ACCESS_TOKEN, "");
    }


    /**
     * 获取完整的token信息
     */
    public HashMap<String, String> getAccessTokenInfo() {
        HashMap<String, String> resultMap = new HashMap<>();
        //从sp文件中读取token和过期时间
        String accessToken = (String) OauthSPUtil.get(context, OauthSPUtil.KEY_ACCESS_TOKEN, "");
        Long expiresIn = (Long) OauthSPUtil.get(context, OauthSPUtil.KEY_EXPIRES_IN, 0L);
        String scope = (String) OauthSPUtil.get(context, OauthSPUtil.KEY_SCOPE, "");
        String sessionKey = (String) OauthSPUtil.get(context, OauthSPUtil.KEY_SESSION_KEY, "");
        String sessionSecret = (String) OauthSPUtil.get(context, OauthSPUtil.KEY_SESSION_SECRET, "");

        resultMap.put(OauthSPUtil.KEY_ACCESS_TOKEN, accessToken);
        resultMap.put(OauthSPUtil.KEY_EXPIRES_IN, expiresIn + "");
        resultMap.put(OauthSPUtil.KEY_SCOPE, scope);
        resultMap.put(OauthSPUtil.KEY_SESSION_KEY, sessionKey);
        resultMap.put(OauthSPUtil.KEY_SESSION_SECRET, sessionSecret);

        return resultMap;
    }

}
