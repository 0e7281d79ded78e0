/*
 * Republishes the build's version name and version code as strings; the code 19 becomes "19".
 */
package com.baidu.duer.dcs.util.util;

public class DcsVersion {
    public static final String PACKAGE_NAME = "com.baidu.duer.dcs";
    public static final String VERSION_NAME = BuildConfig.VERSION_NAME;
    public static final String VERSION_CODE = BuildConfig.VERSION_CODE + "";
}
