package com.baidu.duer.dcs.devicemodule.speakcontroller.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * SetMute 指令
 */
public class SetMutePayload extends Payload {
    public boolean mute;
}
