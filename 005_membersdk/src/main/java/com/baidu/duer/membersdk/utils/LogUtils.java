package com.baidu.duer.membersdk.utils;

import android.util.Log;

/**
 * 会员浮窗的日志，isDebug 由 MemberSdkManager.setLogEnable 打开；错误日志总是输出
 */
public class LogUtils {
    private static final String TAG = "MemberSdk";
    public static boolean isDebug = false;

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
