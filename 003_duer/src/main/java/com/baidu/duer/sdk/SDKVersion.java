/*
 * Holds the SDK version constants.
 */
package com.baidu.duer.sdk;

/**
 * SDKVersion
 */
public class SDKVersion {
    public static final String SHELL_SDK_VERSION = "sdkversion";
    public static final String SDK_VERSION = SHELL_SDK_VERSION.contains("sdk") ? "2.0.5.0" : SHELL_SDK_VERSION;
}
