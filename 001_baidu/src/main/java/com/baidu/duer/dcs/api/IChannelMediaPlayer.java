package com.baidu.duer.dcs.api;

import com.baidu.duer.dcs.api.player.IMediaPlayer;

/**
 * 多通道播放器中的一个通道：play/resume/setActive(true) 申请输出，高优先级通道会暂停低优先级通道
 */
public interface IChannelMediaPlayer extends IMediaPlayer {
    void setActive(boolean isActive);
}
