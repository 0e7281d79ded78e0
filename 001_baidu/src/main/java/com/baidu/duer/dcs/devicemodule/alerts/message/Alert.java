package com.baidu.duer.dcs.devicemodule.alerts.message;

import java.io.Serializable;

/**
 * 一个闹钟或提醒
 */
public class Alert implements Serializable {
    public String token;
    /**
     * ALARM 或 TIMER
     */
    public String type;
    /**
     * ISO 8601，如 2017-08-16T07:30:00+0800
     */
    public String scheduledTime;

    public Alert() {
    }

    public Alert(String token, String type, String scheduledTime) {
        this.token = token;
        this.type = type;
        this.scheduledTime = scheduledTime;
    }
}
