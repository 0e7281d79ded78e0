package com.baidu.duer.dcs.statistics.bean;

import android.util.SparseArray;

/**
 * 子错误码到统计错误类型的映射(301, 303, 304 使用).
 */
public class ErrorTypeMapping {
    public static final SparseArray<Integer> sErrorType = new SparseArray<>();

    public static void clear() {
        sErrorType.clear();
    }
}
