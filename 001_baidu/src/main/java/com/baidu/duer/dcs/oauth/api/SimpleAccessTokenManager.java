package com.baidu.duer.dcs.oauth.api;

/**
 * Passport登录的AccessToken缓存管理，存取都由AccessTokenBaseManager完成
 */
public class SimpleAccessTokenManager extends AccessTokenBaseManager {
}
