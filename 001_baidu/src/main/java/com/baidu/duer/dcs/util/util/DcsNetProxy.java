/*
 * Process-wide proxy address, port and certificate-error flag, all public statics.
 */
package com.baidu.duer.dcs.util.util;

public class DcsNetProxy {
    public static String proxyIp = null;
    public static int proxyPort = 0;
    public static boolean isIgnoreCertificateError = false;
}
