package com.baidu.duer.dcs.ces.utils;

import com.baidu.duer.dcs.ces.util.NamedPreferences;

/**
 * 按文件名打开的 SharedPreferences, 写入立即生效.
 */
public class SharedPrefsWrapper extends NamedPreferences {

    public SharedPrefsWrapper(String name) {
        super(name);
    }
}
