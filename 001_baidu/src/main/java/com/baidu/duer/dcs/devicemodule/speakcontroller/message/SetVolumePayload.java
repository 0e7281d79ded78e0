package com.baidu.duer.dcs.devicemodule.speakcontroller.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * SetVolume 指令
 */
public class SetVolumePayload extends Payload {
    /**
     * 0-100
     */
    public int volume;
}
