package com.baidu.duer.dcs.util.util;

/**
 * 唤醒灵敏度：每个唤醒模型一个 [0,1] 之间的数，以逗号分隔，如 "0.5,0.45"
 */
public class WakeUpSensitivityUtil {

    public static boolean isValidSensitivity(String sensitivity) {
        if (sensitivity == null || sensitivity.trim().isEmpty()) {
            return false;
        }
        for (String value : sensitivity.split(",", -1)) {
            try {
                float number = Float.parseFloat(value.trim());
                if (!(number >= 0 && number <= 1)) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }
}
