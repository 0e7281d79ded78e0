/*
 * Records request timing through the IDCSStatistics component looked up from the Router, and every
 * call tolerates that component being absent. A ListenStarted or TextInput event starts a new
 * measurement: it sets the ASR type, registers audio and view records for the message and dialog
 * request ids, and rearms the one-shot DuerResultT timestamp. Response directives then decide
 * whether the data is valid and stamp DuerResultT for the first qualifying directive after that
 * event. setVoiceObjectTtsDataT stamps the TTS data time separately.
 */
package com.baidu.duer.dcs.util;

import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.util.devicemodule.textinput.TextInputApiConstants;
import com.baidu.duer.dcs.util.devicemodule.voiceinput.VoiceInputApiConstants;
import com.baidu.duer.dcs.util.devicemodule.voiceinput.message.ListenStartedPayload;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.util.LogUtil;

public class StatisticsHelper {
    /**
     * True once a directive outside NAMESPACE_LIST qualifies, false when one inside it arrives,
     * unchanged otherwise.
     */
    private boolean isDataValid = false;
    /**
     * Cleared by each request event, so DuerResultT is stamped once per request.
     */
    private volatile boolean isFirstDuerResultT;

    private StatisticsHelper() {
    }

    /**
     * The singleton is created once, at the first getInstance, by class initialization.
     */
    private static class InstanceHolder {
        private static StatisticsHelper instance = new StatisticsHelper();
    }

    public static StatisticsHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 设置ListenStarted/TextInput事件的messageId和dialogRequestId,用于数据分析,收集信息
     *
     * @param requestBody
     */
    public void setMessageIdAndDialogRequestId(DcsRequestBody requestBody) {
        // requestBody and its event name must be non-null; other event names are ignored.
        String eventName = requestBody.getEventName();
        if (eventName.equals(VoiceInputApiConstants.Events.ListenStarted.NAME)
                || eventName.equals(TextInputApiConstants.Events.TextInput.NAME)) {

            isFirstDuerResultT = false;

            String messageId = requestBody.getMessageId();
            String requestId = requestBody.getDialogRequestId();

            IDCSStatistics statistics = (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class.getSimpleName());
            // Value passed to addNewStatisticsForAudio: 1 for ListenStarted whatever the profile,
            // 3 for TextInput; initAsrType instead gets 2 when the profile is CLOSE_TALK.
            int asrType = 1;
            if (eventName.equals(VoiceInputApiConstants.Events.ListenStarted.NAME)) {
                asrType = AsrType.AUTO.getType();
                // Requires a ListenStartedPayload with a non-null profile.
                boolean isCloseTalk = ((ListenStartedPayload) requestBody.getEvent().getPayload()).getProfile().equals("CLOSE_TALK");
                if (statistics != null) {
                    statistics.initAsrType(isCloseTalk ? AsrType.TOUCH.getType() : AsrType.AUTO.getType());
                }
            } else if (eventName.equals(TextInputApiConstants.Events.TextInput.NAME)) {
                asrType = AsrType.AUTO.getType() + 2; // no asr information.
                if (statistics != null) {
                    statistics.initAsrType(AsrType.AUTO.getType());
                }
            }

            if (statistics != null) {
                statistics.addNewStatisticsForAudio(messageId, requestId, asrType);
                statistics.addNewStatisticsForView(messageId, requestId);
            }
        }
    }

    /**
     * 如果指令的namespace在NAMESPACE_LIST中，则不用记DuerResultT
     * <p>
     * 设置duerResultT
     *
     * @param responseBody
     */
    public void setStatisticsDuerResultT(DcsResponseBody responseBody) {
        // A null name in the screen or voice_input namespace, RenderVoiceInputText or StopListen
        // is skipped, leaving isDataValid as it was.
        if (responseBody.getDirective() != null) {
            String nameSpace = responseBody.getDirective().header.getNamespace();
            String name = responseBody.getDirective().header.getName();
            if (IDCSStatistics.NAMESPACE_LIST.contains(nameSpace)) {
                isDataValid = false;
            } else if ("ai.dueros.device_interface.screen".equals(nameSpace)) {
                if (name != null && !name.equals("RenderVoiceInputText")) {
                    statisticsDuerResultT();
                }
            } else if ("ai.dueros.device_interface.voice_input".equals(nameSpace)) {
                if (name != null && !name.equals("StopListen")) {
                    statisticsDuerResultT();
                }
            } else {
                statisticsDuerResultT();
            }
        }
    }

    public boolean isDataValid() {
        return isDataValid;
    }

    /**
     * Marks the data valid on every call, but stamps the time only on the first call since the
     * last request event.
     */
    private void statisticsDuerResultT() {
        isDataValid = true;
        if (!isFirstDuerResultT) {
            LogUtil.ic("TIME==DuerResultT:" + System.currentTimeMillis());
            isFirstDuerResultT = true;
            IDCSStatistics statistics = (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class.getSimpleName());
            if (statistics != null) {
                statistics.setVoiceObjectDuerResultT(System.currentTimeMillis());
            }
        }
    }

    /**
     * Stamps the current time on every call; the TTS listener calls it once per tts call, at the
     * first synthesis start.
     */
    public void setVoiceObjectTtsDataT() {
        IDCSStatistics statistics = (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class.getSimpleName());
        if (statistics != null) {
            statistics.setVoiceObjectTtsDataT(System.currentTimeMillis());    //ttsDataT
        }
    }
}
