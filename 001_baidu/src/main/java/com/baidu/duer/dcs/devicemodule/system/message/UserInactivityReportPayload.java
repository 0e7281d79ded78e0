package com.baidu.duer.dcs.devicemodule.system.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * UserInactivityReport 事件：距用户上次操作的秒数
 */
public class UserInactivityReportPayload extends Payload {
    public long inactiveTimeInSeconds;

    public UserInactivityReportPayload(long inactiveTimeInSeconds) {
        this.inactiveTimeInSeconds = inactiveTimeInSeconds;
    }
}
