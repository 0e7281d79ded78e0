package com.baidu.duer.dcs.util.util;

/**
 * 唤醒参数检查（同 WakeUpSensitivityUtil）
 */
public class WakeUpUtil {

    public static boolean isValidSensitivity(String sensitivity) {
        return WakeUpSensitivityUtil.isValidSensitivity(sensitivity);
    }
}
