package com.baidu.duer.dcs.ces.config;

/**
 * CES 常量.
 */
public class CESConstants {
    /**
     * 与 CesConfig.DEBUG 相同.
     */
    public static final boolean DEBUG = CesConfig.DEBUG;
}
