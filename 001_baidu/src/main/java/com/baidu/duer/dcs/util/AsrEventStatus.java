package com.baidu.duer.dcs.util;

/**
 * 识别过程中的事件状态
 */
public enum AsrEventStatus {
    PREPARE,
    READY,
    BEGIN,
    PARTIAL,
    END,
    FINISH,
    CANCEL,
    EXIT
}
