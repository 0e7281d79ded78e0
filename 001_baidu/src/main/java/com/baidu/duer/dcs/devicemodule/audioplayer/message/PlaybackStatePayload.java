package com.baidu.duer.dcs.devicemodule.audioplayer.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * 播放事件与 PlaybackState 端状态；事件不带 playerActivity
 */
public class PlaybackStatePayload extends Payload {
    public String token;
    public long offsetInMilliseconds;
    /**
     * IDLE、PLAYING、PAUSED、STOPPED、COMPLETED 或 ERROR
     */
    public String playerActivity;

    public PlaybackStatePayload(String token, long offsetInMilliseconds, String playerActivity) {
        this.token = token;
        this.offsetInMilliseconds = offsetInMilliseconds;
        this.playerActivity = playerActivity;
    }
}
