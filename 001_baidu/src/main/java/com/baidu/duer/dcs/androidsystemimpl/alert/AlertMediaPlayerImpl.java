package com.baidu.duer.dcs.androidsystemimpl.alert;

import android.media.AudioManager;

import com.baidu.duer.dcs.androidsystemimpl.player.AudioStreamPlayer;

/**
 * 闹钟提示音播放器，在闹钟音频流上播放
 */
public class AlertMediaPlayerImpl extends AudioStreamPlayer {
    public AlertMediaPlayerImpl() {
        super(AudioManager.STREAM_ALARM);
    }
}
