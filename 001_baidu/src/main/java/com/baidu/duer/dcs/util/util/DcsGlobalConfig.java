/*
 * Static package, version, log level and debug constants, plus a mutable link type string that
 * starts out empty.
 */
package com.baidu.duer.dcs.util.util;

import android.util.Log;

public class DcsGlobalConfig {
    public static final String PACKAGE_NAME = "com.baidu.duer.dcs";

    public static final String VERSION_NAME = "1.6.3.0";

    public static final String VERSION_CODE = "17";

    public static final int LOG_LEVEL = Log.DEBUG;

    public static final boolean DEBUG = false;

    /**
     * 统计中的 business_from: 使用的链路类型
     */
    public static String sLinkType = "";
}
