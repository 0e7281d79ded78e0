/*
 * Hands out the framework collaborators given to the constructor and builds per-channel media
 * players on demand. Each channel getter registers a player with the shared multi-channel player
 * under one MediaChannel's name and priority the first time it is called. It keeps the returned
 * channel player in a field and returns that same instance on every later call. No channel is
 * registered until its getter is first called, so channels are added in whatever order the getters
 * are first used.
 */
package com.baidu.duer.dcs.framework;

import android.media.AudioManager;

import com.baidu.duer.dcs.androidsystemimpl.player.AudioStreamPlayer;
import com.baidu.duer.dcs.androidsystemimpl.player.NullMediaPlayer;
import com.baidu.duer.dcs.api.IChannelMediaPlayer;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.framework.internalapi.IDcsInternalProvider;
import com.baidu.duer.dcs.util.dispatcher.DialogRequestIdHandler;
import com.baidu.duer.dcs.util.framework.DcsResponseDispatcher;

/**
 * 提供外界接口简单的实现类
 */
public class DcsInternalProviderImpl implements IDcsInternalProvider {

    private IMessageSender messageSender;
    private DialogRequestIdHandler dialogRequestIdHandler;
    private DcsResponseDispatcher responseDispatcher;
    private BaseMultiChannelMediaPlayer multiChannelMediaPlayer;
    /**
     * The channel players start null and are filled only by their getters; once set, no code here
     * replaces or clears them.
     */
    private IChannelMediaPlayer voiceInputMediaPlayer;
    private IChannelMediaPlayer voiceOutputMediaPlayer;
    private IChannelMediaPlayer alertMediaPlayer;
    private IChannelMediaPlayer audioMediaPlayer;

    public DcsInternalProviderImpl(IMessageSender messageSender,
        BaseMultiChannelMediaPlayer multiChannelMediaPlayer,
        DialogRequestIdHandler dialogRequestIdHandler,
        DcsResponseDispatcher responseDispatcher) {
        this.messageSender = messageSender;
        this.multiChannelMediaPlayer = multiChannelMediaPlayer;
        this.dialogRequestIdHandler = dialogRequestIdHandler;
        this.responseDispatcher = responseDispatcher;
    }

    /**
     * This is not one of the interface overrides; it exposes the multi-channel player into which
     * every channel getter below registers its player.
     */
    public BaseMultiChannelMediaPlayer getMultiChannelMediaPlayer() {
        return multiChannelMediaPlayer;
    }

    @Override
    public IMessageSender getMessageSender() {
        return messageSender;
    }

    @Override
    public DialogRequestIdHandler getDialogRequestIdHandler() {
        return dialogRequestIdHandler;
    }

    @Override
    public DcsResponseDispatcher getResponseDispatcher() {
        return responseDispatcher;
    }

    @Override
    public IChannelMediaPlayer getDialogMediaPlayer() {
        // The dialogue channel is backed by a NullMediaPlayer rather than a player from the
        // caller, so it still gets a channel name and priority through addNewChannel.
        if (voiceInputMediaPlayer == null) {
            MediaChannel voiceInputChannel = MediaChannel.DIALOGUE;
            IMediaPlayer inputPlayer = new NullMediaPlayer();
            voiceInputMediaPlayer = multiChannelMediaPlayer
                .addNewChannel(inputPlayer, voiceInputChannel.channelName,
                    voiceInputChannel.priority);
        }
        return voiceInputMediaPlayer;
    }

    @Override
    public IChannelMediaPlayer getVoiceOutputMediaPlayer(IMediaPlayer outputPlayer) {
        // outputPlayer is used only on the first call. Later calls return the cached channel and
        // ignore the argument, so a different player passed later is never registered.
        if (voiceOutputMediaPlayer == null) {
            MediaChannel mediaChannel = MediaChannel.SPEAK;
            voiceOutputMediaPlayer = multiChannelMediaPlayer
                .addNewChannel(outputPlayer, mediaChannel.channelName, mediaChannel.priority);
        }
        return voiceOutputMediaPlayer;
    }

    @Override
    public IChannelMediaPlayer getAlertMediaPlayer() {
        if (alertMediaPlayer == null) {
            // Alert playback always gets its own AudioStreamPlayer on the Android music stream;
            // the caller cannot supply one.
            IMediaPlayer alertPlayer = new AudioStreamPlayer(AudioManager.STREAM_MUSIC);
            MediaChannel mediaChannel = MediaChannel.ALERT;
            alertMediaPlayer = multiChannelMediaPlayer
                .addNewChannel(alertPlayer, mediaChannel.channelName, mediaChannel.priority);
        }
        return alertMediaPlayer;
    }

    @Override
    public IChannelMediaPlayer getAudioMediaPlayer(IMediaPlayer player) {
        if (audioMediaPlayer == null) {
            // A null player falls back to a music-stream AudioStreamPlayer. As with voice output,
            // the argument matters only on the first call, and a null passed later has no effect.
            if (player == null) {
                player = new AudioStreamPlayer(AudioManager.STREAM_MUSIC);
            }
            MediaChannel mediaChannel = MediaChannel.AUDIO;
            audioMediaPlayer = multiChannelMediaPlayer
                .addNewChannel(player, mediaChannel.channelName, mediaChannel.priority);
        }
        return audioMediaPlayer;
    }
}
