package com.baidu.duer.dcs.framework;

/**
 * 登录结果
 */
public interface ILoginListener {
    void onSucceed(String accessToken);

    void onFailed(String errorMessage);

    void onCancel();
}
