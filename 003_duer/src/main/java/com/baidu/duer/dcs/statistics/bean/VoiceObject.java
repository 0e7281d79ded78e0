/*
 * Voice request timing record. Its content keeps the request ids, timestamps for request start,
 * button release, ASR finish, TTS data, TTS voice and result, plus the request and ASR types.
 * DCSStatistics sets the start time, ids and types. The other timestamps stay 0 unless code
 * holding the record sets them.
 */
package com.baidu.duer.dcs.statistics.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class VoiceObject extends BaseStatisticsObject implements Serializable {

    public static final class Content implements Serializable {
        public static final int REQUEST_TYPE_1 = 1;
        public static final int REQUEST_TYPE_2 = 2;
        public static final int REQUEST_TYPE_3 = 3;

        @JsonProperty("message_id")
        public String messageId = "";
        @JsonProperty("dialog_request_id")
        public String dialogRequestId = "";
        @JsonProperty("request_start_t")
        public long requestStartT;
        @JsonProperty("button_release_t")
        public long buttonReleaseT;
        @JsonProperty("asr_finish_t")
        public long asrFinishT;
        @JsonProperty("tts_data_t")
        public long ttsDataT;
        @JsonProperty("tts_voice_t")
        public long ttsVoiceT;
        @JsonProperty("duer_result_t")
        public long duerResultT;
        @JsonProperty("request_type")
        public int requestType;
        @JsonProperty("asr_type")
        public int asrType;

        private void clear() {
            messageId = "";
            dialogRequestId = "";
            requestStartT = 0;
            buttonReleaseT = 0;
            asrFinishT = 0;
            ttsDataT = 0;
            ttsVoiceT = 0;
            duerResultT = 0;
            requestType = 0;
            asrType = 0;
        }
    }

    public Content content;

    public VoiceObject() {

        content = new Content();
    }

    /**
     * Resets every content field, including both types, to "" or 0 on the same content object.
     */
    public void clear() {
        content.clear();
    }
}
