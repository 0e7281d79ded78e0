package com.baidu.duer.dcs.devicemodule.alerts.message;

import com.baidu.duer.dcs.util.message.Payload;

import java.util.List;

/**
 * AlertsState 端状态：设定的全部闹钟与正在响的闹钟
 */
public class AlertsStatePayload extends Payload {
    public List<Alert> allAlerts;
    public List<Alert> activeAlerts;

    public AlertsStatePayload(List<Alert> allAlerts, List<Alert> activeAlerts) {
        this.allAlerts = allAlerts;
        this.activeAlerts = activeAlerts;
    }
}
