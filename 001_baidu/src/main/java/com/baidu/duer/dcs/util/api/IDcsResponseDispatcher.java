package com.baidu.duer.dcs.util.api;

import com.baidu.duer.dcs.util.dispatcher.AudioData;
import com.baidu.duer.dcs.util.message.DcsResponseBody;

/**
 * 接收链路解析出的指令与音频
 */
public interface IDcsResponseDispatcher {
    void onResponseBody(DcsResponseBody responseBody);

    /**
     * Speak 指令的音频，contentId 与其 payload 的 url 相同（可带 "cid:" 前缀）
     */
    void onAudioData(AudioData audioData);

    void onParseFailed(String errorMessage);
}
