/*
 * Lists the pluggable platform SDKs as rows of three strings: the preferred implementation class,
 * the fallback class used when that one cannot be built, and when to load it. PlatformSdkLoader
 * reads columns 0, 1 and 2 by position, and the implementation class name is also the key in
 * PlatformSdkManager's map.
 */
package com.baidu.duer.sdk.platformsdk;

/**
 * 平台sdk的配置类
 */
public class PlatformSdkConfig {

    /**
     * Rows with this value are built during initLoadSDKs; any other value leaves a null
     * placeholder until getSDK first asks for that class.
     */
    public static final String SDK_LOAD_INIT = "loadinit";
    public static final String SDK_LOAD_WHENUSE = "loadwhenuse";

    /**
     * Only the location row loads on first use; the other five load at startup.
     */
    public static final String[][] SDK_ARRAY = {
            {
                    //第三方接口的实现类名，当实现类不可用时，使用默认实现类
                    "com.baidu.duer.sdk.wakeup.WakeUpImpl",
                    "com.baidu.duer.sdk.wakeup.NullWakeUpImpl",
                    //加载方法配置,方法有两种，loadinit(初始化时加载),loadwhenuse(使用时加载)
                    PlatformSdkConfig.SDK_LOAD_INIT
            },
            {
                    "com.baidu.duer.sdk.sdkconfig.SdkConfigImpl",
                    "com.baidu.duer.sdk.sdkconfig.NullSdkConfigImpl",
                    PlatformSdkConfig.SDK_LOAD_INIT
            },
            {
                    "com.baidu.duer.sdk.location.LocationImpl",
                    "com.baidu.duer.sdk.location.NullLocationImpl",
                    PlatformSdkConfig.SDK_LOAD_WHENUSE
            },
            {
                    "com.baidu.duer.sdk.thirdstatic.ThirdStaticImpl",
                    "com.baidu.duer.sdk.thirdstatic.NullThirdStaticImpl",
                    PlatformSdkConfig.SDK_LOAD_INIT
            },
            {
                    "com.baidu.duer.sdk.speak.SpeakImpl",
                    "com.baidu.duer.sdk.speak.NullSpeakImpl",
                    PlatformSdkConfig.SDK_LOAD_INIT
            },
            {
                    "com.baidu.duer.sdk.asr.AsrImpl",
                    "com.baidu.duer.sdk.asr.NullAsrImpl",
                    PlatformSdkConfig.SDK_LOAD_INIT
            },
    };
}
