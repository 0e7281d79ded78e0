package com.baidu.duer.dcs.devicemodule.audioplayer.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * Play 指令：播放 url 指向的音频
 */
public class PlayPayload extends Payload {
    public String url;
    public String token;
}
