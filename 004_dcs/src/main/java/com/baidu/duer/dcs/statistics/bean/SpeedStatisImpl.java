package com.baidu.duer.dcs.statistics.bean;

import com.baidu.duer.dcs.ces.CES;
import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.util.statistic.ISpeedStatistics;
import com.baidu.duer.dcs.util.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次语音请求的速度打点: 记录各阶段的时间, reportDCS 时作为 4003 事件交给 CES.
 */
public class SpeedStatisImpl implements ISpeedStatistics {
    private static final String TAG = "SpeedStatisImpl";
    protected final JSONObject content = new JSONObject();
    protected String type = IDCSStatistics.STATISTICS_TYPE_SPEED_4003;

    public void addNewStatistics(String messageId, String dialogRequestId, int requestType, int asrType) {
        put("message_id", messageId);
        put("dialog_request_id", dialogRequestId);
        put("request_type", requestType);
        put("asr_type", asrType);
        put("request_start_t", System.currentTimeMillis());
    }

    @Override
    public void setVoiceObjectTtsVoiceT(long t) {
        put("tts_voice_t", t);
    }

    @Override
    public void setVoiceObjectButtonReleaseT(long t) {
        put("button_release_t", t);
    }

    @Override
    public void setVoiceObjectVadEndT() {
        put("vad_end_t", System.currentTimeMillis());
    }

    @Override
    public void setVoiceObjectStopListenT() {
        put("stop_listen_t", System.currentTimeMillis());
    }

    @Override
    public void setVoiceObjectRequestEndT() {
        put("request_end_t", System.currentTimeMillis());
    }

    @Override
    public void setVoiceObjectAsrFinalResultT(String bestResult) {
        put("asr_finish_t", System.currentTimeMillis());
        put("asr_result", bestResult);
    }

    @Override
    public void setVoiceObjectTtsDataT(long t) {
        put("tts_data_t", t);
    }

    public void setVoiceObjectDuerResultT(long t) {
        put("duer_result_t", t);
    }

    @Override
    public void setDuerResultInfo(String directiveName, long startParseTime, long endParseTime) {
        put("directive_name", directiveName);
        put("parse_start_t", startParseTime);
        put("parse_end_t", endParseTime);
    }

    @Override
    public void setDuerResultEnqueT() {
        put("duer_result_enque_t", System.currentTimeMillis());
    }

    @Override
    public void setDuerResultThrowT() {
        put("duer_result_throw_t", System.currentTimeMillis());
    }

    @Override
    public void setSpeakParseEndT() {
        put("speak_parse_end_t", System.currentTimeMillis());
    }

    @Override
    public void setSpeakEnqueT() {
        put("speak_enque_t", System.currentTimeMillis());
    }

    @Override
    public void setSpeakPopT() {
        put("speak_pop_t", System.currentTimeMillis());
    }

    @Override
    public void reportDCS() {
        CES.onEvent(type, content);
    }

    protected void put(String key, Object value) {
        try {
            content.put(key, value);
        } catch (JSONException e) {
            LogUtil.dc(TAG, "put " + key, e);
        }
    }
}
