/*
 * Declares the per-stage timing hooks for one voice or click request, from button release or VAD
 * end to TTS playback, with reportDCS sending the record.
 */
package com.baidu.duer.dcs.util.statistic;

public interface ISpeedStatistics {
    /**
     * DCSStatisticsImpl treats this call as closing the open session.
     */
    void setVoiceObjectTtsVoiceT(long t);

    void setVoiceObjectButtonReleaseT(long t);

    void setVoiceObjectVadEndT();

    void setVoiceObjectStopListenT();

    void setVoiceObjectRequestEndT();

    void setVoiceObjectAsrFinalResultT(String bestResult);

    void setVoiceObjectTtsDataT(long t);

    void setDuerResultInfo(String directiveName, long startParseTime, long endParseTime);

    void setDuerResultEnqueT();

    void setDuerResultThrowT();

    void setSpeakParseEndT();

    void setSpeakEnqueT();

    void setSpeakPopT();

    void reportDCS();
}
