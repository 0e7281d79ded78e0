package com.baidu.duer.dcs.statistics.bean;

import com.baidu.duer.dcs.router.IDCSStatistics;

/**
 * 一次点击(非语音)请求的速度打点, reportDCS 时作为 4002 事件交给 CES.
 */
public class ClickStatisImpl extends SpeedStatisImpl {

    public ClickStatisImpl() {
        type = IDCSStatistics.STATISTICS_TYPE_CLICK_4002;
    }

    public void addNewStatisticsClick(String messageId, String dialogRequestId, String eventName, String payloadMsg) {
        put("message_id", messageId);
        put("dialog_request_id", dialogRequestId);
        put("event_name", eventName);
        put("payload", payloadMsg);
        put("request_start_t", System.currentTimeMillis());
    }
}
