package com.baidu.duer.dcs.ces.utils;

import com.baidu.duer.dcs.ces.util.Md5Utils;

public class MD5Utils {
    /**
     * 32位十六进制的 MD5, 同 Md5Utils.md5
     */
    public static String toMd5(byte[] bytes, boolean upper) {
        return Md5Utils.md5(bytes, upper);
    }
}
