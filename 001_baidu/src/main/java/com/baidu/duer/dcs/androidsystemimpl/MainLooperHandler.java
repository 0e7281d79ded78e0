package com.baidu.duer.dcs.androidsystemimpl;

import android.os.Handler;
import android.os.Looper;

/**
 * 设备模块共用的主线程 Handler
 */
public class MainLooperHandler extends Handler {
    public MainLooperHandler(Looper looper) {
        super(looper);
    }
}
