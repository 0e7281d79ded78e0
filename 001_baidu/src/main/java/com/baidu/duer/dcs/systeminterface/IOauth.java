package com.baidu.duer.dcs.systeminterface;

/**
 * 授权类接口
 */

public interface IOauth {
    /**
     * 获取Token
     *
     * @param callback 获取Token后的回调
     */
    void getToken(IOauthCallback callback);

    /**
     * 清除AccessToken
     */
    void clearAccessToken();

    /**
     * Receives the outcome of getToken: a cancel, an error with a message, or the access token on
     * success.
     */
    interface IOauthCallback {
        /**
         * 取消
         */
        void onCancel();

        /**
         * 出错
         *
         * @param error 错误信息
         */
        void onError(String error);

        /**
         * 获取Token成功
         *
         * @param accessToken Token
         */
        void onSucceed(String accessToken);
    }
}
