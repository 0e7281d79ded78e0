package com.baidu.duer.dcs.util.http.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 把网络回调切到主线程执行
 */
public class Platform {
    private static volatile Platform platform;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static Platform get() {
        if (platform == null) {
            synchronized (Platform.class) {
                if (platform == null) {
                    platform = new Platform();
                }
            }
        }
        return platform;
    }

    public void execute(Runnable runnable) {
        handler.post(runnable);
    }
}
