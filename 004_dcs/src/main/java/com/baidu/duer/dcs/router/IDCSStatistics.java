/*
 * Declares the contract for a statistics reporter together with the constants its reports carry:
 * string keys sent as event types, integer flags sent as event flags, and wake-up kinds. Callers
 * open a session with an addNewStatistics method, feed timings through the setters, and then send
 * results through the report methods. The shown implementation drops reports until init supplies a
 * non-empty from and clientId.
 */
package com.baidu.duer.dcs.router;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Statistics contract; the type strings are the keys handed to CES.onEvent.
 */
public interface IDCSStatistics {

    int REQUEST_TYPE_1 = 1;
    int REQUEST_TYPE_2 = 2;
    int REQUEST_TYPE_3 = 3;
    /**
     * 301, 303 and 304 are the types whose subError is translated through ErrorTypeMapping.
     */
    String STATISTICS_TYPE_ERROR_301 = "301";
    String STATISTICS_TYPE_SUCCESS_302 = "302";
    String STATISTICS_TYPE_LONG_CONNECTION_303 = "303";
    String STATISTICS_TYPE_LINSTEN_STARTED_304 = "304";
    String STATISTICS_TYPE_CLICK_4002 = "4002";
    String STATISTICS_TYPE_SPEED_4003 = "4003";
    String STATISTICS_TYPE_WAKEUP_4005 = "4005";
    String STATISTICS_TYPE_INSTALL_4101 = "4101";
    String STATISTICS_TYPE_CONTACTS_114 = "114";
    String STATISTICS_TYPE_XIAOYU_VIDEO_1000 = "1000";
    /**
     * reportError sends whatever int it receives as the event flag as decimal text, so 104 goes
     * out as "104".
     */
    int EVENT_FLAG_DIRECTIVE_FAILED_100 = 100;
    int EVENT_FLAG_DIRECTIVE_FAILED_111 = 111;
    int EVENT_FLAG_DIRECTIVE_SUCCESS_106 = 106;
    int EVENT_FLAG_DIRECTIVE_UNOAUTH_107 = 107;
    int EVENT_FLAG_DIRECTIVE_ERROR_108 = 108;
    int EVENT_FLAG_THROWEXCEPTION_ERROR_102 = 102;
    int EVENT_FLAG_ASR_DIRECTIVE_ERROR_103 = 103;
    int EVENT_FLAG_RESPONSE_ERROR_104 = 104;
    int EVENT_FLAG_TTS_FAILURE_105 = 105;
    int EVENT_FLAG_INTERRUPT_WAKEUP = 109;
    int EVENT_FLAG_CANCEL_ASR_REQUEST = 110;
    /**
     * Substituted by the int reportError overload for any non-positive HTTP status.
     */
    int HTTP_STATUS_FAILED = -1;
    /**
     * Values for wakeUpType in reportWakeUp, sent as the event type.
     */
    int INTERRUPT_WAKEUP = 1;
    int IDLE_WAKEUP = 2;
    /**
     * The key under which a description that is not JSON is wrapped.
     */
    String DESC = "desc";
    String[] ARRAY = {"ai.dueros.device_interface.system"};
    /**
     * Built once when the interface is initialized. The list is mutable and shared by every user
     * of the interface, so any change to it is seen everywhere.
     */
    ArrayList<String> NAMESPACE_LIST = new ArrayList<>(Arrays.asList(ARRAY));
    String PUFFER_DIRECTIVES = "puffer_directives";
    String DIRECTIVES = "directives";

    /**
     * Each call starts a fresh session, so timings set afterwards belong to the newest messageId.
     */
    void addNewStatisticsForAudio(String messageId, String dialogRequestId, int requestType);

    void addNewStatisticsForView(String messageId, String dialogRequestId);

    void addNewStatisticsForClick(String messageId, String dialogRequestId, String eventName, String payloadMsg);

    boolean isAsrTypeTouch();

    /**
     * Cancels pending HTTP requests and queued timing work. Values from init survive, so reporting
     * can resume without calling init again.
     */
    void release();

    void init(String from, String clientId);

    void initLocation(String locationSystem, double lo, double la, String city);

    void initAsrType(int asrType);

    /**
     * Short form that reports with type 301.
     */
    void reportError(String messageId, String eventName, int httpStatus, String description, int errorType, int subError);

    /**
     * The overloads without subError call this with 0, and any httpStatus of zero or below is sent
     * as HTTP_STATUS_FAILED.
     */
    void reportError(String type, String messageId, String eventName, int httpStatus, String description,
                     int errorType, int subError);

    void reportError(String messageId, String eventName, int httpStatus, String description, int errorType);

    void reportError(String type, String messageId, String eventName, int httpStatus, String description,
                     int errorType);

    /**
     * Every other reportError overload ends here. eventValue is the HTTP status as text, so a
     * status of 404 arrives as "404".
     */
    void reportError(String type, String messageId, String eventName, String eventValue, String description,
                     int eventFlag, int subError);

    /**
     * Sends at most once per install, because a stored preference flag blocks later calls.
     */
    void reportInstall();

    void reportUploadContactInfo(long lastinserttime, int uploadstate, long uploadtime, long contactlen);

    void reportSuccess(String messageId, String eventName);

    /**
     * Unlike reportError, this sends subError unmapped, and only when it is positive.
     */
    void reportSuccess(String type, String messageId, String eventType, String eventValue, String description,
                       int eventFlag, int subError);

    void reportWakeUp(String wakeupWord, boolean isOneShot, int wakeUpType, long wakeupTime);

    void setVoiceObjectDuerResultT(long t);

    void setVoiceObjectTtsDataT(long t);
}
