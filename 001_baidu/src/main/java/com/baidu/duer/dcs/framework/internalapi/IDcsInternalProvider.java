package com.baidu.duer.dcs.framework.internalapi;

import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.util.dispatcher.DialogRequestIdHandler;
import com.baidu.duer.dcs.util.framework.DcsResponseDispatcher;

/**
 * dcs framework内部提供的一些接口.
 */
public interface IDcsInternalProvider {
    /** @return 消息发送者*/
    IMessageSender getMessageSender();

    /** @return 用于请求id的管理*/
    DialogRequestIdHandler getDialogRequestIdHandler();

    /** @return 响应分发*/
    DcsResponseDispatcher getResponseDispatcher();

    /**
     * @return TTS播放用的播放器
     */
    IMediaPlayer getVoiceOutputMediaPlayer(IMediaPlayer voiceOutputChannel);

    /**
     * @return Alert播放用的播放器
     */
    IMediaPlayer getAlertMediaPlayer();

    /**
     * @return 音频播放用的播放器
     */
    IMediaPlayer getAudioMediaPlayer(IMediaPlayer audioChannel);

    /**
     * @return 会话播放用的播放器
     */
    IMediaPlayer getDialogMediaPlayer();
}
