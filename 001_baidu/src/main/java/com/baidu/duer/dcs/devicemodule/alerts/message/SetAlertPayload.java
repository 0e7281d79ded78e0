package com.baidu.duer.dcs.devicemodule.alerts.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * SetAlert 指令
 */
public class SetAlertPayload extends Payload {
    public String token;
    public String type;
    public String scheduledTime;
}
