/*
 * Turns outgoing events into records in DCSStatisticsImpl. Voice ("ListenStarted") and text
 * ("TextInput") requests open audio and view records tagged with an ASR type and a request type.
 * Link, button and radio-button clicks open click records. One overload reads a typed request body
 * and the other a raw JSON event with a "header" object. It also decides whether a directive name
 * counts as a first result by checking it against an ignore list, and one shared instance is
 * reached through getInstance.
 */
package com.baidu.duer.dcs.util;

import com.baidu.duer.dcs.devicemodule.voiceinput.message.ListenStartedPayload;
import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.proguard.KeepClassAll;
import com.baidu.duer.dcs.util.statistic.DCSStatisticsImpl;
import com.baidu.duer.dcs.util.util.FastJsonTools;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

@KeepClassAll
public class StatisticsHelper {
    private static final String TAG = "StatisticsHelper";

    /**
     * Directive names that isFirstDuerResult rejects; any other non-null name counts as a first
     * result.
     */
    private final static String[] IGNORE_ARRAY = new String[]{"RenderVideoList", "RenderAlbumList", "RenderAudioList",
            "RenderActiveTimer", "RenderActiveAlarm", "RenderVoiceInputText", "RenderHint", "StopListen", "Speak", "MarkSpeechProgress"};

    private final static ArrayList<String> IGNORE_LIST = new ArrayList<String>(Arrays.asList(IGNORE_ARRAY));

    private StatisticsHelper() {

    }

    /**
     * Returns false for null or listed names, so "Speak" gives false and a name such as "Play"
     * gives true.
     */
    public boolean isFirstDuerResult(String directiveName) {
        if (directiveName == null) {
            return false;
        }
        return IGNORE_LIST.contains(directiveName) ? false : true;
    }

    /**
     * The holder class creates the instance the first time getInstance runs, which the JVM's class
     * initialisation makes happen once.
     */
    public static StatisticsHelper getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 根据请求事件记录对应的messageId以及DialogId
     */
    public void setMessageIdAndDialogRequestId(DcsRequestBody body) {
        // The event name must be non-null, because equals is called on it directly.
        String eventName = body.getEventName();
        if (eventName.equals("ListenStarted") || eventName.equals("TextInput")) {
            String messageId = body.getMessageId();
            String dialogRequestId = body.getDialogRequestId();
            // Starts as REQUEST_TYPE_1; only the TextInput branch changes it, to REQUEST_TYPE_3.
            int requestType = IDCSStatistics.REQUEST_TYPE_1;
            if (eventName.equals("ListenStarted")) {
                requestType = IDCSStatistics.REQUEST_TYPE_1;
                // Assumes a ListenStarted event always carries a ListenStartedPayload; any other
                // payload type throws ClassCastException.
                ListenStartedPayload payload = (ListenStartedPayload) (body.getEvent().getPayload());
                boolean pressAndHold = payload.initiator != null && "PRESS_AND_HOLD".equals(payload.initiator.type);
                // ASR type 2 means press-and-hold; type 1 covers every other initiator and a
                // missing one.
                DCSStatisticsImpl.getInstance().initAsrType(pressAndHold ? 2 : 1);
            } else if (eventName.equals("TextInput")) {
                requestType = IDCSStatistics.REQUEST_TYPE_3;
                DCSStatisticsImpl.getInstance().initAsrType(1);
            }
            // Both records are keyed by the same messageId and dialogRequestId, so later
            // statistics can be matched to this request.
            DCSStatisticsImpl.getInstance().addNewStatisticsForAudio(messageId, dialogRequestId, requestType);
            DCSStatisticsImpl.getInstance().addNewStatisticsForView(messageId, dialogRequestId);
        } else if ("LinkClicked".equals(eventName) || "ButtonClicked".equals(eventName) || "RadioButtonClicked".equals(eventName)) {
            String messageId = body.getMessageId();
            String dialogRequestId = body.getDialogRequestId();
            // Click records store the event payload as a JSON string.
            String payload = FastJsonTools.serialize(body.getEvent().getPayload());
            DCSStatisticsImpl.getInstance().addNewStatisticsForClick(messageId, dialogRequestId, eventName, payload);
        } else {
            LogUtil.wc(TAG, "no match eventName with " + eventName);
        }
    }

    /**
     * 点击事件时记录对应的messageId以及DialogId
     */
    public void setMessageIdAndDialogRequestId(JSONObject body) {
        // Defaults to an empty name so a missing header fails isClickEvent. Then the null header
        // is never read.
        String name = "";
        JSONObject header = null;
        try {
            header = body.getJSONObject("header");
            name = header.optString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isClickEvent(name)) {
            String messageId = header.optString("messageId");
            String dialogRequestId = header.optString("dialogRequestId");
            // optString returns an empty string when "payload" is absent.
            String payload = body.optString("payload");
            DCSStatisticsImpl.getInstance().addNewStatisticsForClick(messageId, dialogRequestId, name, payload);
        }
    }

    /**
     * Checks the same three click names that the typed-body overload tests inline.
     */
    public boolean isClickEvent(String eventName) {
        boolean isClick = false;
        if ("LinkClicked".equals(eventName) || "ButtonClicked".equals(eventName) || "RadioButtonClicked".equals(eventName)) {
            isClick = true;
        }
        return isClick;
    }


    private static class SingletonHolder {
        private static StatisticsHelper instance = new StatisticsHelper();
    }
}
