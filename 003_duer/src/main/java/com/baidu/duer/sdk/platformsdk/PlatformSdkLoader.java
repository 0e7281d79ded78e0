/*
 * Builds SDK instances by reflection from class names, through a public constructor that takes one
 * Context. loadSDKImpl tries the implementation class first and then the fallback.
 * loadAllPlatformSDKs walks the PlatformSdkConfig table and records each row in the caller's map,
 * keyed by implementation class name, under the caller's lock.
 */
package com.baidu.duer.sdk.platformsdk;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.sdk.CommonInterface;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * SDK加载类，此类主要用于，加载使用当前平台的SDK，主要功能包括初始化加载以及获取等
 */
public class PlatformSdkLoader {

    private static final String TAG = "PlatSdkLoader";

    /**
     * A failure in one row is logged and the loop moves on, so a bad row leaves no map entry but
     * does not stop the rows after it.
     */
    public static void loadAllPlatformSDKs(Context context, HashMap<String, Object> sdkInsMap, Object lock) {
        for (int i = 0; PlatformSdkConfig.SDK_ARRAY != null && i < PlatformSdkConfig.SDK_ARRAY.length; i++) {
            try {
                String platformSdkImplClassName = PlatformSdkConfig.SDK_ARRAY[i][0];

                String platformSdkDefaultClassName = PlatformSdkConfig.SDK_ARRAY[i][1];

                String loadState = PlatformSdkConfig.SDK_ARRAY[i][2];

                // Stays null for loadwhenuse rows, so the map gets a key with a null value, which
                // getSDK treats as not yet loaded.
                CommonInterface platformSdkInstance = null;
                // 只有配置为loadinit的sdk在初始化时加载，其余先占位，使用时再加载
                if (PlatformSdkConfig.SDK_LOAD_INIT.equals(loadState)) {
                    platformSdkInstance = loadSDKImpl(context, platformSdkImplClassName, platformSdkDefaultClassName);
                }
                
                // Only the map write is locked; instances are built outside the lock, so a slow
                // constructor does not block readers.
                synchronized (lock) {
                    sdkInsMap.put(platformSdkImplClassName, platformSdkInstance);
                }
                
            } catch (Exception e) {
                LogUtil.ec(TAG, "loadAllPlatformSDKs", e.getCause());
            }
        }
    }

    /**
     * 加载实现类，实现类加载失败时加载默认类
     * 
     * @param context 构造实例所用的context
     * @param implClassName 实现类名
     * @param defaultClassName 默认类名
     * @return 加载的实例，都失败时为null
     */
    public static CommonInterface loadSDKImpl(Context context, String implClassName, String defaultClassName) {
        // Returns null early only when both names are empty; a single empty or null name just
        // fails its own attempt.
        if (TextUtils.isEmpty(implClassName) && TextUtils.isEmpty(defaultClassName)) {
            return null;
        }

        CommonInterface implInterface = null;

        try {
            Class<?> classz = Class.forName(implClassName);
            // Errors are caught as well as exceptions, as are wrong-type casts, so linkage
            // failures also fall through to the fallback class.
            Constructor<?> cons = classz.getConstructor(new Class[] { Context.class });
            implInterface = (CommonInterface) cons.newInstance(new Object[] { context });
        } catch (Exception e) {
            LogUtil.wc(TAG, "implClass exception:" + implClassName);
        } catch (Error er) {
            LogUtil.wc(TAG, "implClass error:" + implClassName);
        }

        if (implInterface == null) {
            // 实现类不可用，加载默认实现
            try {
                Class<?> classz = Class.forName(defaultClassName);
                Constructor<?> cons = classz.getConstructor(new Class[] { Context.class });
                implInterface = (CommonInterface) cons.newInstance(new Object[] { context });
            } catch (Exception e) {
                LogUtil.ec(TAG, "defaultClass exception:" + implClassName, e.getCause());
            } catch (Error er) {
                LogUtil.ec(TAG, "defaultClass error:" + implClassName, er.getCause());
            }
        }

        return implInterface;
    }
}
