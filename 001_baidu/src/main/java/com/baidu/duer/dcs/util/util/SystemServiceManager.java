package com.baidu.duer.dcs.util.util;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * 获取应用的Context: 取当前进程的Application
 */
public class SystemServiceManager {
    private static final String TAG = "SystemServiceManager";

    public static Context getAppContext() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentApplication = activityThread.getMethod("currentApplication");
            return (Context) currentApplication.invoke(null);
        } catch (Exception e) {
            LogUtil.ec(TAG, "getAppContext", e);
            return null;
        }
    }
}
