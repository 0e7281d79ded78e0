/*
 * Collects analytics records for voice requests, view rendering, errors, contact uploads and a
 * one-time install, and posts each one as a JSON string to a fixed logging endpoint. A single
 * shared instance holds the channel, client and location values set by init and initLocation.
 * Every report method copies these values into the outgoing object just before it is serialized.
 * Voice and view records are built in steps: an addNewStatistics call starts a record from a
 * request header, code holding the record fills timing fields through the getters, and reportDCS
 * or reportView sends it. Nothing is sent until both from and clientId are non-empty, as checked
 * by isValid.
 */
package com.baidu.duer.dcs.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.duer.dcs.common.util.LogUtil;
import com.baidu.duer.dcs.framework.message.DcsRequestBody;
import com.baidu.duer.dcs.framework.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.framework.message.Event;
import com.baidu.duer.dcs.http.HttpRequestFactory;
import com.baidu.duer.dcs.http.IHttpResponse;
import com.baidu.duer.dcs.http.callback.ResponseCallback;
import com.baidu.duer.dcs.http.okhttpimpl.DcsHttpManager;
import com.baidu.duer.dcs.statistics.bean.BaseStatisticsObject;
import com.baidu.duer.dcs.statistics.bean.ErrorObject;
import com.baidu.duer.dcs.statistics.bean.InstallObject;
import com.baidu.duer.dcs.statistics.bean.UploadContactObject;
import com.baidu.duer.dcs.statistics.bean.ViewObject;
import com.baidu.duer.dcs.statistics.bean.VoiceObject;
import com.baidu.duer.dcs.util.ObjectMapperUtil;
import com.baidu.duer.dcs.util.SystemServiceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DCS 打点主类.
 */
public class DCSStatistics {
    private static final String TAG = DCSStatistics.class.getSimpleName();

    /**
     * Identity values start empty, so isValid stays false and every report is skipped until init
     * supplies both from and clientId.
     */
    private String from = "";
    private String clientId = "";
    private String locationSystem = "";
    /**
     * Longitude and latitude; initLocation clamps any value at or below zero to 0.
     */
    private double lo = 0;
    private double la = 0;
    private String city = "";
    /**
     * Copied into each new voice record; the value 2 also stops setAsrFinishT from storing a time.
     */
    private int asrType = 0;

    /**
     * Read once when the instance is built; used to read and write the persisted install flag.
     */
    private Context context = SystemServiceManager.getAppContext();

    private DCSStatistics() {
    }

    /**
     * Holder idiom: the JVM loads this nested class, and so builds the instance, only on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        private static DCSStatistics instance = new DCSStatistics();
    }

    public static DCSStatistics getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Cancels pending posts tagged with this instance, since every post here passes this as its
     * tag. It also forgets the error throttle times, so the next error of any type is sent at
     * once; identity and current records are kept.
     */
    public void release() {
        DcsHttpManager.getInstance().cancelTag(this);
        errors.clear();
    }

    /**
     * 设置打点使用的 from 和 clientId.
     *
     * @param channelId from
     * @param clientId  clientId
     */
    public void init(String channelId, String clientId) {
        // Null becomes empty, so isValid treats a missing id as unset instead of throwing.
        from = channelId == null ? "" : channelId;
        this.clientId = clientId == null ? "" : clientId;
    }

    /**
     * 设置位置信息.
     *
     * @param locationSystem 定位系统
     * @param lo             经度
     * @param la             纬度
     * @param city           城市
     */
    public void initLocation(String locationSystem, double lo, double la, String city) {
        this.locationSystem = locationSystem == null ? "" : locationSystem;
        this.lo = lo;
        this.la = la;

        this.city = city;

        // Coordinates at or below zero are not kept: lo = -73.9 is stored and reported as 0.
        if (this.lo <= 0) {
            this.lo = 0;
        }

        if (this.la <= 0) {
            this.la = 0;
        }

        // A null or empty city becomes "", so the serialized field is never null.
        if (TextUtils.isEmpty(this.city)) {
            this.city = "";
        }
    }

    /**
     * Copies the shared identity and location into an outgoing record; because it runs at send
     * time, a later init or initLocation call affects the next report.
     */
    private void initLocation(BaseStatisticsObject obj) {
        obj.from = from;
        obj.clientId = clientId;
        obj.locationSystem = locationSystem;
        obj.lo = lo;
        obj.la = la;
        obj.city = city;
    }

    public void initAsrType(int asrType) {
        this.asrType = asrType;
    }

    public boolean isASRTYPE2() {
        return this.asrType==2;
    }

    /**
     * In-progress records; each addNewStatistics call replaces the previous one, so only the
     * latest request can be reported.
     */
    private VoiceObject voiceObject;
    private ViewObject viewObject;

    /**
     * 以 DcsRequestBody 发起的语音请求.
     * @param type 请求方式
     */
    public void addNewStatisticsForAudio(DcsRequestBody request, int type) {
        voiceObject = new VoiceObject();
        voiceObject.clear();
        voiceObject.content.asrType = asrType;
        voiceObject.content.requestType = type;
        voiceObject.content.requestStartT = System.currentTimeMillis();
        if (request.getEvent() != null) {
            extractIdsFromEvent(request.getEvent());
        }
    }

    /**
     * 以 Event 发起的语音请求.
     * @param type 请求方式
     */
    public void addNewStatisticsForAudio(Event event, int type) {
        voiceObject = new VoiceObject();
        voiceObject.clear();
        voiceObject.content.asrType = asrType;
        voiceObject.content.requestType = type;
        voiceObject.content.requestStartT = System.currentTimeMillis();
        extractIdsFromEvent(event);
    }

    /**
     * The cast expects a DialogRequestIdHeader, and any other header type throws
     * ClassCastException; null or empty ids are stored as "".
     */
    private void extractIdsFromEvent(Event e) {
        if (e != null) {
            DialogRequestIdHeader header = (DialogRequestIdHeader) e.getHeader();
            if (header != null) {
                voiceObject.content.messageId = TextUtils.isEmpty(header.getMessageId()) ? "" : header.getMessageId();
                voiceObject.content.dialogRequestId = TextUtils.isEmpty(header.getDialogRequestId()) ? "" : header.getDialogRequestId();
            }
        }
    }

    public void addNewStatisticsForView(DcsRequestBody request) {
        if (null != request) {
            addNewStatisticsForView(request.getEvent());
        }
    }

    /**
     * A new view record is created only when the event has a header; otherwise the earlier record,
     * if any, stays in place.
     */
    public void addNewStatisticsForView(Event e) {
        if (e != null) {
            DialogRequestIdHeader header = (DialogRequestIdHeader) e.getHeader();
            if (header != null) {
                viewObject = new ViewObject();
                viewObject.content.messageId = TextUtils.isEmpty(header.getMessageId()) ? "" : header.getMessageId();
                viewObject.content.dialogRequestId = TextUtils.isEmpty(header.getDialogRequestId()) ? "" : header.getDialogRequestId();
            }
        }
    }

    /**
     * Returns the live record, not a copy, so timing fields set on it are included when reportDCS
     * runs.
     */
    public VoiceObject getEventVoiceInfo() {
        return voiceObject;
    }

    public ViewObject getViewInfo() {
        return viewObject;
    }

    /**
     * Last report time for each error type, in epoch milliseconds, used to throttle repeats.
     */
    private ConcurrentHashMap<String, Long> errors = new ConcurrentHashMap<>();

    /**
     * 错误信息.
     *
     * @param messageId 对应的messageId
     * @param type      错误对应名
     * @param status    http 状态码，非正数时记为 -1
     * @param message   msg.
     */
    public void reportError(String messageId, String type, int status, String message) {
        // isValid runs first, so calls made before init do not start the ten-minute window.
        if (!isValid()) {
            return;
        }
        LogUtil.dc(TAG, "reportError: " + type);
        long time = System.currentTimeMillis();
        Long preErrorTime = errors.get(type);
        // A type never seen reads as 0, so the difference from the current time is far above the
        // window. For example, a report at t is sent, a repeat at t+5 min is dropped, and one at
        // t+10 min is sent.
        preErrorTime = preErrorTime == null ? 0 : preErrorTime;
        if (time - preErrorTime < 10 * 60 * 1000) {
            // 同名错误 10 分钟内只上报一次.
            return;
        }

        // The time is stored before sending, so a failed post still blocks the same type for ten
        // minutes.
        errors.put(type, time);

        ErrorObject errorObject = new ErrorObject();
        initLocation(errorObject);
        errorObject.type = 301;
        errorObject.content.name = type;
        // Zero or negative status, for example 0 for no response, is sent as -1.
        errorObject.content.httpStatus = status <= 0 ? -1 : status;
        errorObject.content.messageId = messageId;
        errorObject.content.errorMsg = message == null ? "" : message;

        String body = ObjectMapperUtil.instance().objectToJson(errorObject);
        LogUtil.jsonC(TAG, body + "");
        sendRequest(body);
    }

    /**
     * 上报通讯录信息。
     *
     * @param lastinserttime 最后插入的时间点
     * @param uploadstate    上传状态
     * @param uploadtime     耗时
     * @param contactlen     通讯录条数
     */
    public void reportUploadContactInfo(long lastinserttime, int uploadstate, long uploadtime, long contactlen) {
        if (!isValid()) {
            return;
        }
        UploadContactObject object = new UploadContactObject();
        initLocation(object);
        object.type = 114;
        object.content.lastinserttime = lastinserttime;
        object.content.uploadstate = uploadstate;
        object.content.uploadtime = uploadtime;
        object.content.contactlen = contactlen;
        String body = ObjectMapperUtil.instance().objectToJson(object);
        LogUtil.dc(TAG, "reportUploadContactInfo-body:" + body);
        sendRequest(body);
    }

    /**
     * Sends the current voice record if one exists; the record is not cleared afterward, so a
     * second call sends the same data again.
     */
    public void reportDCS() {
        if (voiceObject == null) {
            return;
        }

        if (!isValid()) {
            return;
        }

        initLocation(voiceObject);
        voiceObject.type = 4003;
        String body = ObjectMapperUtil.instance().objectToJson(voiceObject);
        LogUtil.dc(TAG, "reportDCS-body:" + body);
        sendRequest(body);
    }

    /**
     * The caller builds the record and must set its type, because this method fills in only the
     * identity and location.
     */
    public void reportAny(BaseStatisticsObject obj) {
        if (obj == null) {
            return;
        }

        if (!isValid()) {
            return;
        }

        initLocation(obj);
        String body = ObjectMapperUtil.instance().objectToJson(obj);
        LogUtil.dc(TAG, "reportAny-body:" + body);
        sendRequest(body);
    }

    /**
     * Skipped when duerResultT is zero or negative; viewRenderingT is sent as given.
     */
    public void reportView(long duerResultT, long viewRenderingT) {
        if (viewObject == null) {
            return;
        }

        if (!isValid()) {
            return;
        }

        if (duerResultT <= 0){
            return;
        }

        initLocation(viewObject);
        viewObject.type = 4004;
        viewObject.content.duerResultT = duerResultT;
        viewObject.content.viewRenderingT = viewRenderingT;
        String body = ObjectMapperUtil.instance().objectToJson(viewObject);
        LogUtil.dc(TAG, "reportView-body:" + body);
        sendRequest(body);
    }

    /**
     * The persisted flag is set only when the response parses as JSON with status 0. A failed
     * post, a parse error or a non-zero status leaves it false, so the next call posts again.
     */
    public void reportInstall() {
        boolean reported = StatisticsPreferenceUtil.getReportInstall(context);
        if (reported) {
            return;
        }

        if (!isValid()) {
            return;
        }

        InstallObject object = new InstallObject();
        initLocation(object);
        object.type = 4101;
        String body = ObjectMapperUtil.instance().objectToJson(object);
        LogUtil.dc(TAG, "reportInstall-body:" + body);
        HttpRequestFactory.getHttpAgent().postString("https://statistics.example/log", body, this, new ResponseCallback() {
            @Override
            public IHttpResponse parseNetworkResponse(IHttpResponse response, int id) {
                super.onResponse(response, id);
                if (response.isSuccessful()) {
                    try {
                        String ret = response.body().string();
                        LogUtil.dc(TAG, "reportDCS-Response:" + ret);
                        JSONObject json = new JSONObject(ret);
                        // A missing status reads as -1, which is not counted as success.
                        int status = json.optInt("status", -1);
                        if (status == 0) {
                            StatisticsPreferenceUtil.setReportInstall(context, true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return response;
            }
        });

    }

    /**
     * Stores the ASR finish time on the current voice record unless the ASR type is 2 or no record
     * exists; the time is logged in every case.
     */
    public void setAsrFinishT(long time) { //asr_type=2时不需要打该点
        VoiceObject object = DCSStatistics.getInstance().getEventVoiceInfo();
        if (object != null && !getInstance().isASRTYPE2()) {
            object.content.asrFinishT = time;
        }
        LogUtil.dc("Decoder", "StopListen" + ":" + time);
        LogUtil.dc(TAG, "receive stoplisten:" + time);
    }

    /**
     * Posts without retry, tagged with this instance so release can cancel it; a successful
     * response body is only logged.
     */
    private void sendRequest(String body) {
        HttpRequestFactory.getHttpAgent().postString("https://statistics.example/log", body, this, new ResponseCallback() {
            @Override
            public IHttpResponse parseNetworkResponse(IHttpResponse response, int id) {
                super.onResponse(response, id);
                if (response.isSuccessful()) {
                    try {
                        LogUtil.dc(TAG, "Response:" + response.body().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return response;
            }
        });
    }

    public boolean isValid() {
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(clientId)) {
            return false;
        }
        return true;
    }

    private static final String[] ARRAY = {
            "ai.dueros.device_interface.system"
    };

    public static final String VOICE_INPUT_NAMESPACE = "ai.dueros.device_interface.voice_input";

    public static final String SCREEN_NAMESPACE = "ai.dueros.device_interface.screen";

    public static final String RENDERVOICEINPUTTEXT = "RenderVoiceInputText";


    public static final String STOP_LISTEN = "StopListen";

    /**
     * ArrayList copy of ARRAY; Arrays.asList alone is fixed-size, so the copy lets callers add or
     * remove entries.
     */
    public static final ArrayList<String> NAMESPACE_LIST = new ArrayList<String>(Arrays.asList(ARRAY));
}
