package com.baidu.duer.dcs.ces.config;

import com.baidu.duer.dcs.ces.event.UploadData;
import com.baidu.duer.dcs.util.util.LogUtil;

/**
 * 调试日志: 只在 CesConfig.DEBUG 打开时打印.
 */
public class CesDebugLog {
    private static final String TAG = "CesDebugLog";

    /**
     * 打印一次上传的数据(事件列表).
     */
    public static void saveData(UploadData uploadData) {
        if (CesConfig.DEBUG && uploadData.getDataArray() != null) {
            LogUtil.dc(TAG, "upload data:" + uploadData.getDataArray());
        }
    }

    public static void log(String msg) {
        if (CesConfig.DEBUG) {
            LogUtil.dc(TAG, msg);
        }
    }
}
