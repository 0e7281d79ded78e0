package com.baidu.duer.dcs.util.dispatcher;

import com.baidu.duer.dcs.util.mediaplayer.DcsStream;

/**
 * 一段 Speak 音频：contentId 对应 Speak payload 的 url
 */
public class AudioData {
    public String contentId;
    public DcsStream dcsStream;

    public AudioData(String contentId, DcsStream dcsStream) {
        this.contentId = contentId;
        this.dcsStream = dcsStream;
    }
}
