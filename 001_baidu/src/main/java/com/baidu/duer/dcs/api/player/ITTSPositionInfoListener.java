package com.baidu.duer.dcs.api.player;

import com.baidu.duer.dcs.util.devicemodule.voiceoutput.message.MarkSpeechProgressPayload;

/**
 * 播报进度（MarkSpeechProgress：字偏移与音频毫秒的对应）
 */
public interface ITTSPositionInfoListener {
    void onPositionInfo(MarkSpeechProgressPayload payload);
}
