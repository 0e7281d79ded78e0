/*
 * Numeric ASR mode: Jackson writes each constant as its int through getType, and toString gives
 * its name, with any type other than 1 printed as TOUCH.
 */
package com.baidu.duer.dcs.util;

import com.fasterxml.jackson.annotation.JsonValue;

public enum AsrType {

    AUTO(1),    // voice: AUTO
    TOUCH(2);   // voice: CLOSE_TALK
    private int type;

    AsrType(int type) {
        this.type = type;
    }

    @JsonValue
    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        if (type == 1) {
            return "AUTO";
        }
        return "TOUCH";
    }

}
