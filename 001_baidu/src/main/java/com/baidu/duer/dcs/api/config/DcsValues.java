package com.baidu.duer.dcs.api.config;

/**
 * 全局配置值
 */
public class DcsValues {
    /**
     * 识别模式：1 在线，2、3 离线
     */
    public static int asrMode = 1;
}
