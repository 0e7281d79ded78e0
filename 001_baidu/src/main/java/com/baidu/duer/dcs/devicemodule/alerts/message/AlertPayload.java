package com.baidu.duer.dcs.devicemodule.alerts.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * DeleteAlert 指令与闹钟的各个事件：闹钟的 token
 */
public class AlertPayload extends Payload {
    public String token;

    public AlertPayload() {
    }

    public AlertPayload(String token) {
        this.token = token;
    }
}
