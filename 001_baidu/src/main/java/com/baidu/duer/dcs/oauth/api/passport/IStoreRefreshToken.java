/*
 * Callback contract for receiving a client id together with its OAuth result after a login.
 */
package com.baidu.duer.dcs.oauth.api.passport;

import com.baidu.sapi2.result.OAuthResult;

/**
 * 回调结果，存储refresh token给第三方
 */
public interface IStoreRefreshToken {
    void storeAuthToken(String clientId, OAuthResult authResult);
}
