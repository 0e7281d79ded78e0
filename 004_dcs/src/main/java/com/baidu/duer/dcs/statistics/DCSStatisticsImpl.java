/*
 * Gathers latency, click, view, success, error, contact-upload, wake-up and install statistics. It
 * sends them either as CES events or as a JSON POST to HttpConfig.URL_STATISTICS. A caller first
 * supplies from and clientId through init; until both are non-empty, isValid fails and every
 * reporting path returns without sending. Per-request timing works as a session:
 * addNewStatisticsForAudio or addNewStatisticsForClick opens one, the timing setters fill it, and
 * setVoiceObjectTtsVoiceT or reportDCS closes it. Session fields are changed inside runnables
 * posted to the main-thread handler, so updates apply in posting order; release also clears
 * ttsDataTimes on the caller's thread.
 */
package com.baidu.duer.dcs.statistics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.duer.dcs.ces.CES;
import com.baidu.duer.dcs.ces.event.ContentData;
import com.baidu.duer.dcs.components.httpagent.HttpRequestFactory;
import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.statistics.bean.BaseStatisticsObject;
import com.baidu.duer.dcs.statistics.bean.ClickStatisImpl;
import com.baidu.duer.dcs.statistics.bean.ErrorTypeMapping;
import com.baidu.duer.dcs.statistics.bean.SpeedStatisImpl;
import com.baidu.duer.dcs.statistics.bean.ViewObject;
import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.http.IHttpAgent;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.http.callback.SimpleCallback;
import com.baidu.duer.dcs.util.proguard.KeepClassAll;
import com.baidu.duer.dcs.util.statistic.ISpeedStatistics;
import com.baidu.duer.dcs.util.util.DcsGlobalConfig;
import com.baidu.duer.dcs.util.util.FastJsonTools;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects and reports statistics: speed, click, view, success, error, wake-up and install events.
 */
@KeepClassAll
public class DCSStatisticsImpl implements IDCSStatistics, ISpeedStatistics {
    private static final String TAG = "DCSStatistics";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile DCSStatisticsImpl mInstance = null;

    private Context context;

    private String from = "";
    private String clientId = "";

    private String locationSystem = "";
    private double lo = 0;
    private double la = 0;
    private String city = "";
    /**
     * The value 2 marks touch mode; isAsrTypeTouch reads it to decide which of the listening-stage
     * setters take effect.
     */
    private int asrType;

    /**
     * Maps a content id to its TTS data time until the matching voice time arrives. It is cleared
     * whenever a new audio or click session opens.
     */
    private HashMap<String, Long> ttsDataTimes = new HashMap<>();

    private Handler handler;

    /**
     * After either addNewStatistics call runs, exactly one of these two is non-null; both become
     * null once the session is closed or reported.
     */
    private SpeedStatisImpl speedStatis;
    private ClickStatisImpl clickStatis;

    /**
     * Set on the caller's thread rather than through the handler, and kept after reportView sends
     * it until the next addNewStatisticsForView replaces it.
     */
    private ViewObject viewObject;

    /**
     * The handler is bound to the main looper, so the posted timing setters touch speedStatis,
     * clickStatis and ttsDataTimes on the main thread, in call order.
     */
    public DCSStatisticsImpl() {
        context = SystemServiceManager.getAppContext();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only the first call constructs an instance under the class lock; later calls return it
     * without locking.
     */
    public static DCSStatisticsImpl getInstance() {
        if (mInstance == null) {
            synchronized (DCSStatisticsImpl.class) {
                if (mInstance == null) {
                    mInstance = new DCSStatisticsImpl();
                }
            }
        }
        return mInstance;
    }

    @Override
    public void init(String from, String clientId) {
        // Null is stored as "" so that isValid treats a missing value the same as an empty one.
        this.from = from == null ? "" : from;
        this.clientId = clientId == null ? "" : clientId;
    }

    @Override
    public void initLocation(String locationSystem, double lo, double la, String city) {
        this.locationSystem = locationSystem == null ? "" : locationSystem;
        this.lo = lo;
        this.la = la;
        this.city = city;
        // Non-positive coordinates are reset to 0; for example, lo = -0.5 becomes 0, while la =
        // 39.9 is kept as is.
        if (this.lo <= 0) {
            this.lo = 0;
        }
        if (this.la <= 0) {
            this.la = 0;
        }
        // A null or empty city is stored as "", so reports never carry null here.
        if (TextUtils.isEmpty(city)) {
            this.city = "";
        }
    }

    /**
     * Copies the current identity and location onto the object just before it is serialized.
     * reportAny and reportView call this on every send, so later init calls reach later reports.
     */
    public void initLocation(BaseStatisticsObject object) {
        object.from = from;
        object.clientId = clientId;
        object.locationSystem = locationSystem;
        object.lo = lo;
        object.la = la;
        object.city = city;
    }

    @Override
    public void initAsrType(int asrType) {
        this.asrType = asrType;
    }

    public boolean isAsrTypeTouch() {
        // asr type 2 is touch (push-to-talk) mode
        if (asrType == 2) {
            return true;
        }
        return false;
    }

    @Override
    public void addNewStatisticsForAudio(final String messageId, final String dialogRequestId, final int requestType) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Opening an audio session drops any click session, so the shared setters feed
                // only the new speed record. Clearing ttsDataTimes keeps content ids from an
                // earlier response from pairing with this one.
                clickStatis = null;
                speedStatis = new SpeedStatisImpl();
                speedStatis.addNewStatistics(messageId, dialogRequestId, requestType, asrType);
                ttsDataTimes.clear();
            }
        });
    }

    @Override
    public void addNewStatisticsForView(String messageId, String dialogRequestId) {
        // Runs at once on the caller's thread, so it can replace the view record while earlier
        // timing runnables are still queued.
        viewObject = new ViewObject();
        viewObject.content.messageId = messageId;
        viewObject.content.dialogRequestId = dialogRequestId;
    }

    @Override
    public void addNewStatisticsForClick(final String messageId, final String dialogRequestId,
                                         final String eventName, final String payloadMsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                speedStatis = null;
                clickStatis = new ClickStatisImpl();
                clickStatis.addNewStatisticsClick(messageId, dialogRequestId, eventName, payloadMsg);
                ttsDataTimes.clear();
            }
        });
    }

    public void setVoiceObjectButtonReleaseT(final long t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Button release is recorded only in touch mode and only while a speed session is
                // open.
                if (isAsrTypeTouch() && speedStatis != null) {
                    speedStatis.setVoiceObjectButtonReleaseT(t);
                }
            }
        });
    }

    public void setVoiceObjectVadEndT() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // VAD end is recorded only outside touch mode; in touch mode the button release
                // marks the end of speech instead.
                if (!isAsrTypeTouch()) {
                    if (speedStatis != null) {
                        speedStatis.setVoiceObjectVadEndT();
                    }
                }
            }
        });
    }

    public void setVoiceObjectStopListenT() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isAsrTypeTouch()) {
                    if (speedStatis != null) {
                        speedStatis.setVoiceObjectStopListenT();
                    }
                }
            }
        });
    }

    public void setVoiceObjectRequestEndT() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (speedStatis != null) {
                    speedStatis.setVoiceObjectRequestEndT();
                }
            }
        });
    }

    public void setVoiceObjectAsrFinalResultT(final String bestResult) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (speedStatis != null) {
                    speedStatis.setVoiceObjectAsrFinalResultT(bestResult);
                }
            }
        });
    }

    public void setDuerResultInfo(final String directiveName, final long startParseTime, final long endParseTime) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Forwarded to whichever session is open; when neither is open, the timing is
                // dropped.
                if (speedStatis != null) {
                    speedStatis.setDuerResultInfo(directiveName, startParseTime, endParseTime);
                }
                if (clickStatis != null) {
                    clickStatis.setDuerResultInfo(directiveName, startParseTime, endParseTime);
                }
            }
        });
    }

    public void setDuerResultEnqueT() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (speedStatis != null) {
                    speedStatis.setDuerResultEnqueT();
                }
                if (clickStatis != null) {
                    clickStatis.setDuerResultEnqueT();
                }
            }
        });
    }

    public void setDuerResultThrowT() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (speedStatis != null) {
                    speedStatis.setDuerResultThrowT();
                }
                if (clickStatis != null) {
                    clickStatis.setDuerResultThrowT();
                }
            }
        });
    }

    public void setSpeakParseEndT() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (speedStatis != null) {
                    speedStatis.setSpeakParseEndT();
                }
                if (clickStatis != null) {
                    clickStatis.setSpeakParseEndT();
                }
            }
        });
    }

    public void setSpeakEnqueT() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (speedStatis != null) {
                    speedStatis.setSpeakEnqueT();
                }
                if (clickStatis != null) {
                    clickStatis.setSpeakEnqueT();
                }
            }
        });
    }

    public void setVoiceObjectTtsDataT(final long t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (speedStatis != null) {
                    speedStatis.setVoiceObjectTtsDataT(t);
                }
                if (clickStatis != null) {
                    clickStatis.setVoiceObjectTtsDataT(t);
                }
            }
        });
    }

    @Override
    public void setVoiceObjectDuerResultT(final long t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (speedStatis != null) {
                    speedStatis.setVoiceObjectDuerResultT(t);
                }
                if (clickStatis != null) {
                    clickStatis.setVoiceObjectDuerResultT(t);
                }
            }
        });
    }

    public void setVoiceObjectTtsDataT(final String contentId, final long t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A repeated contentId overwrites the earlier time; the entry is read later by
                // setVoiceObjectTtsVoiceT(contentId, t).
                ttsDataTimes.put(contentId, t);
            }
        });
    }

    public void setSpeakPopT() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (speedStatis != null) {
                    speedStatis.setSpeakPopT();
                }
                if (clickStatis != null) {
                    clickStatis.setSpeakPopT();
                }
            }
        });
    }

    public void setVoiceObjectTtsVoiceT(final long t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (speedStatis != null) {
                    speedStatis.setVoiceObjectTtsVoiceT(t);
                    // Nulling the session closes it, so every later setter is ignored until the
                    // next addNewStatistics call.
                    speedStatis = null;
                }
                if (clickStatis != null) {
                    clickStatis.setVoiceObjectTtsVoiceT(t);
                    clickStatis = null;
                }
            }
        });
    }

    public void setVoiceObjectTtsVoiceT(final String contentId, final long t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a content id whose data time was recorded closes the session. For example,
                // after "c1"→100 is stored, a voice call ("c1", 250) sets data 100 and voice 250
                // on the open session; an unknown id leaves the session open.
                Long ttsDataT = ttsDataTimes.get(contentId);
                if (ttsDataT == null) {
                    return;
                }

                if (speedStatis != null) {
                    speedStatis.setVoiceObjectTtsDataT(ttsDataT);
                    speedStatis.setVoiceObjectTtsVoiceT(t);
                    speedStatis = null;
                }
                if (clickStatis != null) {
                    clickStatis.setVoiceObjectTtsDataT(ttsDataT);
                    clickStatis.setVoiceObjectTtsVoiceT(t);
                    clickStatis = null;
                }
            }
        });
    }

    public void reportDCS() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // When identity is not set, the session is left open rather than discarded, so a
                // later closing call can still finish it.
                if (!isValid()) {
                    return;
                }
                if (speedStatis != null) {
                    speedStatis.reportDCS();
                    speedStatis = null;
                }
                if (clickStatis != null) {
                    clickStatis.reportDCS();
                    clickStatis = null;
                }
            }
        });
    }

    @Override
    public void reportSuccess(String messageId, String eventName) {
        if (!isValid()) {
            return;
        }
        ContentData contentData = new ContentData();
        contentData.mBusinessFrom = DcsGlobalConfig.sLinkType;
        contentData.mEventType = eventName;

        // The only extension field is message_id; the event type comes from eventName, and the
        // fixed STATISTICS_TYPE_SUCCESS_302 key is used.
        JSONObject extension = new JSONObject();
        try {
            extension.put("message_id", messageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.dc(TAG, "reportSuccess: " + eventName + ", messageId : " + messageId);
        contentData.mExtension = extension;
        sendEvent(STATISTICS_TYPE_SUCCESS_302, contentData.toJsonString());
    }

    @Override
    public void reportSuccess(String type, String messageId, String eventType, String eventValue,
                              String description, int eventFlag, int subError) {
        if (!isValid()) {
            return;
        }

        ContentData contentData = new ContentData();
        contentData.mBusinessFrom = DcsGlobalConfig.sLinkType;
        contentData.mEventType = eventType;
        try {
            // A description that parses as a JSON object is sent as is. Anything else, including
            // null turned into "", becomes {"desc": description}; for example, "timeout" yields
            // {"desc":"timeout"}.
            contentData.mDescription = new JSONObject(description == null ? "" : description);
        } catch (JSONException e) {
            JSONObject json = new JSONObject();
            try {
                json.put("desc", description);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            contentData.mDescription = json;
        }
        contentData.mEventValue = eventValue == null ? "" : eventValue;
        contentData.mEventFlag = eventFlag + "";
        // Unlike reportError, the raw subError number is sent here, and only when it is positive.
        if (subError > 0) {
            contentData.mErrorType = Integer.toString(subError);
        }
        JSONObject extension = new JSONObject();
        try {
            extension.put("message_id", messageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.dc(TAG, "reportSuccess: " + eventType + ", messageId : " + messageId);
        contentData.mExtension = extension;
        sendEvent(type, contentData.toJsonString());
    }

    @Override
    public void reportError(String messageId, String eventName, int httpStatus, String description,
                            int errorType, int subError) {
        // Fills in STATISTICS_TYPE_ERROR_301 as the type and passes everything else through
        // unchanged.
        reportError(STATISTICS_TYPE_ERROR_301, messageId, eventName, httpStatus, description, errorType, subError);
    }

    @Override
    public void reportError(String type, String messageId, String eventName, int httpStatus,
                            String description, int errorType, int subError) {
        // A non-positive status, such as 0 when no HTTP response was received, is replaced by
        // HTTP_STATUS_FAILED.
        if (httpStatus <= 0) {
            httpStatus = HTTP_STATUS_FAILED;
        }
        // From here the status travels as the eventValue string and errorType as eventFlag; for
        // example, status 404 is sent as "404".
        reportError(type, messageId, eventName, httpStatus + "", description, errorType, subError);
    }

    @Override
    public void reportError(String messageId, String eventName, int httpStatus, String description, int errorType) {
        // Passes a subError of 0, so an error type is attached only if ErrorTypeMapping has an
        // entry for 0.
        reportError(messageId, eventName, httpStatus, description, errorType, 0);
    }

    @Override
    public void reportError(String type, String messageId, String eventName, int httpStatus, String description,
                            int errorType) {
        reportError(type, messageId, eventName, httpStatus, description, errorType, 0);
    }

    @Override
    public void reportError(String type, String messageId, String eventName, String eventValue,
                            String description, int eventFlag, int subError) {
        if (!isValid()) {
            return;
        }
        LogUtil.dc(TAG, "reportError: " + eventName + ", messageId : " + messageId);

        ContentData contentData = new ContentData();
        contentData.mBusinessFrom = DcsGlobalConfig.sLinkType;
        contentData.mEventType = eventName;

        try {
            contentData.mDescription = new JSONObject(description == null ? "" : description);
        } catch (JSONException e) {
            JSONObject json = new JSONObject();
            try {
                json.put(DESC, description);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            contentData.mDescription = json;
        }
        contentData.mEventValue = eventValue == null ? "" : eventValue;
        // The error type is attached only for the 301, 303 and 304 types, and only as the value
        // that ErrorTypeMapping.sErrorType gives for subError, never the raw number.
        if (isNeedMap(type) && ErrorTypeMapping.sErrorType.get(subError) != null) {
            contentData.mErrorType = ErrorTypeMapping.sErrorType.get(subError) + "";
        }
        contentData.mEventFlag = eventFlag + "";
        JSONObject extension = new JSONObject();
        try {
            extension.put("message_id", messageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        contentData.mExtension = extension;
        sendEvent(type, contentData.toJsonString());
    }

    private boolean isNeedMap(String type) {
        return STATISTICS_TYPE_ERROR_301.equals(type)
                || STATISTICS_TYPE_LONG_CONNECTION_303.equals(type)
                || STATISTICS_TYPE_LINSTEN_STARTED_304.equals(type);
    }

    @Override
    public void reportUploadContactInfo(long lastinserttime, int uploadstate, long uploadtime, long contactlen) {
        if (!isValid()) {
            return;
        }

        ContentData contentData = new ContentData();
        contentData.mBusinessFrom = DcsGlobalConfig.sLinkType;
        // The contact count is the event value, the upload state is written into the description
        // text, and both timestamps go into the extension as strings.
        contentData.mEventValue = contactlen + "";
        JSONObject json = new JSONObject();
        try {
            json.put(DESC, "service response status is:" + uploadstate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        contentData.mDescription = json;
        JSONObject extension = new JSONObject();
        try {
            extension.put("lastinserttime", lastinserttime + "");
            extension.put("uploadtime", uploadtime + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        contentData.mExtension = extension;
        sendEvent(STATISTICS_TYPE_CONTACTS_114, contentData.toJsonString());
    }

    @Override
    public void reportWakeUp(String wakeupWord, boolean isOneShot, int wakeUpType, long wakeupTime) {
        if (!isValid()) {
            return;
        }

        ContentData contentData = new ContentData();
        contentData.mBusinessFrom = DcsGlobalConfig.sLinkType;
        // 1 : Interrupt wake-up,2: Free wake-up
        contentData.mEventType = wakeUpType + "";
        // wake-up word information
        contentData.mEventValue = wakeupWord;
        // The boolean is sent as the text "true" or "false".
        contentData.mEventFlag = isOneShot + "";

        sendEvent(STATISTICS_TYPE_WAKEUP_4005, contentData.toJsonString());
    }

    public void reportAny(BaseStatisticsObject object) {
        if (object == null) {
            return;
        }
        if (!isValid()) {
            return;
        }

        initLocation(object);
        // The object is serialized only after the identity and location fields are copied onto it,
        // so the body always carries the current values.
        String body = FastJsonTools.serialize(object);
        LogUtil.dc(TAG, "reportAny-body:" + body);
        sendRequest(body);
    }

    public void reportView(long duerResultT, long viewRenderingT) {
        if (viewObject == null) {
            return;
        }
        if (!isValid()) {
            return;
        }
        // A non-positive duerResultT drops this report but keeps viewObject, so a later call with
        // a valid time can still send it.
        if (duerResultT <= 0) {
            return;
        }

        initLocation(viewObject);
        // viewObject is not cleared after sending, so another reportView resends the same record
        // with the new times.
        viewObject.type = 4004;
        viewObject.content.duerResultT = duerResultT;
        viewObject.content.viewRenderingT = viewRenderingT;
        String body = FastJsonTools.serialize(viewObject);
        LogUtil.dc(TAG, "reportView-body:" + body);
        sendRequest(body);
    }

    @Override
    public void reportInstall() {
        // install is reported only once
        if (StatisticsPreferenceUtil.getReportInstall(context)) {
            return;
        }
        if (!isValid()) {
            return;
        }
        // CES.onEvent is always invoked on the main thread: directly when already there, otherwise
        // through the handler.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            sendEvent(STATISTICS_TYPE_INSTALL_4101, null);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendEvent(STATISTICS_TYPE_INSTALL_4101, null);
                }
            });
        }
        // The flag is set as soon as validity passes, even when the event is still queued. A call
        // while invalid returns earlier without setting it, so a later call retries.
        StatisticsPreferenceUtil.setReportInstall(context, true);
    }

    @Override
    public void release() {
        IHttpAgent httpAgent = HttpRequestFactory.getHttpAgent();
        if (httpAgent != null) {
            // Cancels the HTTP requests tagged with this instance in post.
            httpAgent.cancelRequest(this);
        }
        // Removes every queued runnable, including pending timing setters, reports, POSTs and a
        // queued install event. The session fields and identity are left as they are.
        handler.removeCallbacksAndMessages(null);
        ttsDataTimes.clear();
        ErrorTypeMapping.clear();
    }

    private void sendRequest(final String body) {
        // Ensures the HTTP request is always started from the main thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            post(body);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    post(body);
                }
            });
        }

    }

    private void post(String body) {
        // The instance is the request tag that release uses to cancel. The response code and any
        // failure are only logged, and nothing is retried.
        HttpRequestFactory.getHttpAgent().simpleRequest(this, "POST", 0, 0, HttpConfig.URL_STATISTICS, null, null,
                body.getBytes(), new SimpleCallback() {
                    @Override
                    public void onResponse(IHttpResponse response) {
                        LogUtil.dc(TAG, "post: " + response.code());
                    }

                    @Override
                    public void onFailure(CallInterface call, Exception e) {
                        LogUtil.dc(TAG, "post failed", e);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    public boolean isValid() {
        // Both from and clientId must be non-empty; location and asrType play no part in this
        // check.
        return !TextUtils.isEmpty(from) && !TextUtils.isEmpty(clientId);
    }

    private void sendEvent(String key, String value) {
        // A null or empty value produces a key-only event; reportInstall relies on this by passing
        // null.
        if (TextUtils.isEmpty(value)) {
            CES.onEvent(key);
        } else {
            CES.onEvent(key, value);
        }
    }

}
