package com.baidu.duer.dcs.systeminterface;

import com.baidu.duer.dcs.devicemodule.alerts.message.Alert;

import java.util.List;

/**
 * 存储和取出闹钟
 */
public interface AlertStorage {
    /**
     * 取出闹钟
     *
     * @param loadCallback 回调
     */
    void loadAlerts(LoadCallback loadCallback);

    /**
     * 存放闹钟
     *
     * @param alerts       闹钟
     * @param saveCallback 回调
     */
    void saveAlerts(List<Alert> alerts, SaveCallback saveCallback);

    /**
     * 加载回调
     */
    interface LoadCallback {
        /**
         * 成功
         *
         * @param alerts 闹钟
         */
        void onSucceed(List<Alert> alerts);

        /**
         * 失败
         *
         * @param error 错误信息
         */
        void onFailed(String error);
    }

    /**
     * 存放回调
     */
    interface SaveCallback {
        /**
         * 成功
         */
        void onSucceed();

        /**
         * 失败
         *
         * @param error 错误信息
         */
        void onFailed(String error);
    }
}
