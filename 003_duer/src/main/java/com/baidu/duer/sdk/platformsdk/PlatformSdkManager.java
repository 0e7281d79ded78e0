/*
 * Caches one SDK instance per implementation class name. initLoadSDKs fills the map through
 * PlatformSdkLoader, and getSDK returns the cached instance or builds and stores one on first use.
 * destory calls destory on each cached instance and drops the map. Map access is guarded by Lock,
 * and the same lock is passed to the loader.
 */
package com.baidu.duer.sdk.platformsdk;

import android.content.Context;

import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.sdk.CommonInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * 第三方SDK管理类，主要功能包括初始化加载、获取以及释放等
 */
public class PlatformSdkManager {

    private static final String TAG = "PlatSdkManager";

    private final Object Lock = new Object();
    // 已经加载的platformSDK对应的实体
    private HashMap<String, Object> sdkInsMap = new HashMap<>();

    /**
     * Recreates the map after destory has set it to null, so the manager can load SDKs again.
     */
    private HashMap<String, Object> getSdkInsMap() {
        synchronized (Lock) {
            if (sdkInsMap == null) {
                sdkInsMap = new HashMap<>();
            }
        }

        return sdkInsMap;
    }

    /**
     * 初始化加载所有sdk
     *
     * @param context 加载所用的context
     */
    public void initLoadSDKs(Context context) {
        PlatformSdkLoader.loadAllPlatformSDKs(context, getSdkInsMap(), Lock);
    }

    /**
     * 根据class路径获取对应的sdk实类
     *
     * @param context 加载所用的context
     * @return sdk实例，加载失败时为null
     */
    public CommonInterface getSDK(Context context, String implClassName, String defaultClassName) {
        Object platformSDK = null;

        // A null name skips the lookup and goes straight to building.
        if (implClassName != null) {
            synchronized (Lock) {
                platformSDK = getSdkInsMap().get(implClassName);
            }

        }

        // Covers both a missing key and a loadwhenuse placeholder; a failed load is not stored, so
        // the next call tries again.
        if (platformSDK == null) {
            platformSDK = PlatformSdkLoader.loadSDKImpl(context, implClassName, defaultClassName);
            if (platformSDK != null) {
                synchronized (Lock) {
                    getSdkInsMap().put(implClassName, platformSDK);
                }

            }
        }

        return (CommonInterface) platformSDK;
    }

    /**
     * 释放所有的第三方SDK
     */
    public void destory() {
        // Only CommonInterface values are destroyed, and null placeholders are skipped; afterwards
        // the field stays null until getSdkInsMap recreates it.
        if (sdkInsMap != null) {
            synchronized (Lock) {
                for (Map.Entry<String, Object> obj : sdkInsMap.entrySet()) {
                    Object key = obj.getKey();
                    Object val = obj.getValue();
                    //判断一下，然后调用变量的destory()函数
                    if (key != null && val != null && key instanceof String && val instanceof CommonInterface) {
                        try {
                            ((CommonInterface) val).destory();
                        } catch (Exception e) {
                            LogUtil.ec(TAG, "destory", e.getCause());
                        }
                    }
                }

                sdkInsMap.clear();
                sdkInsMap = null;
            }
        }
    }

}
