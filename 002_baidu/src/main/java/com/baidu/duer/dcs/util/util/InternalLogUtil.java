package com.baidu.duer.dcs.util.util;

/**
 * 内部调试日志：即速度日志 SpeedLogUtil（由 SpeedLogUtil.open_log 打开）
 */
public class InternalLogUtil {

    public static void jsonC(String msg) {
        SpeedLogUtil.jsonC(msg);
    }

    public static void dcf(Object msg) {
        SpeedLogUtil.dcf(msg);
    }
}
