/*
 * Provides one shared SharedPreferences wrapper bound to the file name below. It is created lazily
 * on the first getInstance call through the holder class.
 */
package com.baidu.duer.dcs.ces.utils;

/**
 * 保存到SharedPreferences,文件名为com.baidu.duer.dcs.ces
 */
public class CesSpUtil extends SharedPrefsWrapper {
    /**
     * SharedPreference 的文件名
     */
    public static final String SP_UBC_FILE_NAME = "com.baidu.duer.dcs.ces";

    private static final class Holder {
        private static final CesSpUtil INSTANCE = new CesSpUtil();
    }

    /**
     * The constructor is public, so separate instances over the same file can still be created
     * outside getInstance.
     */
    public CesSpUtil() {
        super(SP_UBC_FILE_NAME);
    }

    public static CesSpUtil getInstance() {
        return Holder.INSTANCE;
    }
}
