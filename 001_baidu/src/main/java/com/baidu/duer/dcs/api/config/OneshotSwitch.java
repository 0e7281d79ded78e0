package com.baidu.duer.dcs.api.config;

/**
 * 是否支持 oneshot（唤醒词与指令连说）
 */
public class OneshotSwitch {
    public static boolean isOneshot;
}
