package com.baidu.duer.dcs.devicemodule.speakcontroller.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * VolumeChanged、MuteChanged 事件与 VolumeState 端状态
 */
public class VolumeStatePayload extends Payload {
    /**
     * 0-100
     */
    public int volume;
    public boolean muted;

    public VolumeStatePayload(int volume, boolean muted) {
        this.volume = volume;
        this.muted = muted;
    }
}
