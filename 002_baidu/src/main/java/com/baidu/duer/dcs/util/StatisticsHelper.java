/*
 * Tracks request timing for a statistics component looked up through Router, as one process-wide
 * instance. setMessageIdAndDialogRequestId opens statistics records when a voice or text request
 * starts and re-arms a one-shot flag. setStatisticsDuerResultT then checks each response
 * directive, and the first one that counts records the DuerResultT time once per request.
 * isDataValid reports whether the latest checked directive counted. Statistics calls are skipped
 * when no component is registered.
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
    private boolean isDataValid; //用于track数据的有效性判断
    private volatile boolean isFirstDuerResultT;//用于单次请求的DuerResultT统计

    /**
     * The holder class creates the instance when getInstance() first touches it, relying on class
     * initialization for thread safety.
     */
    private static class SingletonHolder {
        private static StatisticsHelper instance = new StatisticsHelper();
    }

    public static StatisticsHelper getInstance() {
        return StatisticsHelper.SingletonHolder.instance;
    }

    private StatisticsHelper() {
    }

    /**
     * 完成messageId和dialogRequestId的绑定
     */
    public void setMessageIdAndDialogRequestId(DcsRequestBody requestBody) {
        String name = requestBody.getEventName();
        // Only ListenStarted and TextInput events start a new request; other events change
        // nothing. Clearing isFirstDuerResultT here lets the next counted directive record its
        // time.
        if (name.equals(VoiceInputApiConstants.Events.ListenStarted.NAME) || name.equals(TextInputApiConstants.Events.TextInput.NAME)) {
            isFirstDuerResultT = false;
            String messageId = requestBody.getMessageId();
            String dialogRequestId = requestBody.getDialogRequestId();
            IDCSStatistics stat = (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class.getSimpleName());
            int type = IDCSStatistics.REQUEST_TYPE_1;
            if (name.equals(VoiceInputApiConstants.Events.ListenStarted.NAME)) {
                // The cast relies on ListenStarted events carrying a ListenStartedPayload.
                ListenStartedPayload payload = (ListenStartedPayload)(requestBody.getEvent().getPayload());
                // The ASR type is 2 for a CLOSE_TALK profile and 1 otherwise; text input also uses
                // 1 but with REQUEST_TYPE_3.
                boolean closeTalk = payload.getProfile().equals("CLOSE_TALK");
                type = IDCSStatistics.REQUEST_TYPE_1;
                if (stat != null) {
                    stat.initAsrType(closeTalk ? 2 : 1);
                }
            } else if (name.equals(TextInputApiConstants.Events.TextInput.NAME)) {
                type = IDCSStatistics.REQUEST_TYPE_3;
                if (stat != null) {
                    stat.initAsrType(1);
                }
            }
            if (stat != null) {
                stat.addNewStatisticsForAudio(messageId, dialogRequestId, type);
                stat.addNewStatisticsForView(messageId, dialogRequestId);
            }
        }
    }

    public void setStatisticsDuerResultT(DcsResponseBody dcsResponseBody) {
        // A response without a directive leaves both flags unchanged.
        if (dcsResponseBody.getDirective() != null) {
            String ns = dcsResponseBody.getDirective().header.getNamespace();
            String name = dcsResponseBody.getDirective().header.getName();
            // A namespace in NAMESPACE_LIST marks the data invalid and records no time. A screen
            // directive other than RenderVoiceInputText, a voice_input directive other than
            // StopListen, or one from any other namespace counts; a null name in those two
            // namespaces leaves the flags unchanged.
            if (!IDCSStatistics.NAMESPACE_LIST.contains(ns)) {
                if ("ai.dueros.device_interface.screen".equals(ns)) {
                    if (name != null && !name.equals("RenderVoiceInputText")) {//也就是当语音输入过程中的上屏不会计算
                        statisticsDuerResultT();//收到非语音输入中上屏的任何指令都认为是DuerResultT
                    }
                }else if ("ai.dueros.device_interface.voice_input".equals(ns)) {
                    if (name != null && !name.equals("StopListen")) {
                        statisticsDuerResultT();
                    }
                } else {
                    statisticsDuerResultT();
                }
            } else {
                isDataValid = false;
            }
        }
    }

    /**
     * 返回当前track数据是否有效
     */
    public boolean isDataValid() {
        return isDataValid;
    }

    private void statisticsDuerResultT() {
        isDataValid = true;
        // Only the first counted directive after a request start records the time; later ones just
        // set isDataValid again.
        if (!isFirstDuerResultT) {
            LogUtil.ic("TIME==DuerResultT:" + System.currentTimeMillis());
            isFirstDuerResultT = true;
            IDCSStatistics stat = (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class.getSimpleName());
            if (stat != null) {
                stat.setVoiceObjectDuerResultT(System.currentTimeMillis());
            }
        }
    }

    /**
     * Called when the first TTS audio block of a text arrives, stamping the current time into the
     * statistics component.
     */
    public void setVoiceObjectTtsDataT() {
        IDCSStatistics stat = (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class.getSimpleName());
        if (stat != null) {
            stat.setVoiceObjectTtsDataT(System.currentTimeMillis());
        }
    }

}
