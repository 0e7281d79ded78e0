package com.baidu.duer.dcs.oauth.api.silent;

import com.baidu.duer.dcs.oauth.api.AccessTokenBaseManager;

/**
 * 静默登录（clientId获取）的AccessToken缓存管理，存取都由AccessTokenBaseManager完成
 */
public class SilentAccessTokenManager extends AccessTokenBaseManager {
}
