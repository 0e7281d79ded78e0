package com.baidu.duer.dcs.ces.config;

/**
 * CES 的调试开关. 打开后: 参数错误抛出异常, 不受上传间隔和实时上传次数的限制, 并打印上传的数据.
 */
public class CesConfig {
    public static boolean debug = false;

    public static final boolean DEBUG = false;
}
