/*
 * Hands the framework's shared collaborators to internal modules and builds one channel media
 * player per media channel on first request. Each channel getter creates its player through
 * DcsContext.createChannelMediaPlayer, using that channel's name and priority from MediaChannel.
 * It caches the player in a field and returns that same instance on every later call. The
 * IDcsInternalProvider media-player methods only delegate to these getters.
 */
package com.baidu.duer.dcs.framework;

import android.media.AudioManager;

import com.baidu.duer.dcs.androidsystemimpl.player.IdleMediaPlayer;
import com.baidu.duer.dcs.androidsystemimpl.player.MediaPlayerImpl;
import com.baidu.duer.dcs.api.IChannelMediaPlayer;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.framework.internalapi.IDcsInternalProvider;
import com.baidu.duer.dcs.util.dispatcher.DialogRequestIdHandler;
import com.baidu.duer.dcs.util.framework.DcsResponseDispatcher;

public class DcsInternalProviderImpl implements IDcsInternalProvider {

    private IMessageSender messageSender;
    private DcsContext dcsContext;
    private DcsResponseDispatcher responseDispatcher;

    public DcsInternalProviderImpl(IMessageSender messageSender, DcsContext dcsContext,
                                   DcsResponseDispatcher responseDispatcher) {
        this.messageSender = messageSender;
        this.dcsContext = dcsContext;
        this.responseDispatcher = responseDispatcher;
    }

    public DcsContext getDcsContext() {
        return dcsContext;
    }

    @Override
    public IMessageSender getMessageSender() {
        return messageSender;
    }

    @Override
    public DialogRequestIdHandler getDialogRequestIdHandler() {
        return DialogRequestIdHandler.getInstance();
    }

    @Override
    public DcsResponseDispatcher getResponseDispatcher() {
        return responseDispatcher;
    }

    private IChannelMediaPlayer dialogChannelPlayer;

    /**
     * The dialogue channel wraps an IdleMediaPlayer, which is created once, on the first call.
     */
    public IChannelMediaPlayer getDialogChannelPlayer() {
        if (dialogChannelPlayer == null) {
            dialogChannelPlayer = dcsContext
                    .createChannelMediaPlayer(new IdleMediaPlayer(), MediaChannel.DIALOGUE.channelName,
                            MediaChannel.DIALOGUE.priority);
        }
        return dialogChannelPlayer;
    }

    private IChannelMediaPlayer speakChannelPlayer;

    /**
     * The player argument is used only on the first call; once speakChannelPlayer exists, later
     * arguments are ignored even if they are a different player. A null player on the first call
     * is passed to createChannelMediaPlayer unchanged.
     */
    public IChannelMediaPlayer getSpeakChannelPlayer(IMediaPlayer player) {
        if (speakChannelPlayer == null) {
            speakChannelPlayer = dcsContext
                    .createChannelMediaPlayer(player, MediaChannel.SPEAK.channelName,
                            MediaChannel.SPEAK.priority);
        }
        return speakChannelPlayer;
    }

    private IChannelMediaPlayer alertChannelPlayer;

    /**
     * Alert playback uses a new MediaPlayerImpl on the music stream, built only while the cached
     * player is still null.
     */
    public IChannelMediaPlayer getAlertChannelPlayer() {
        if (alertChannelPlayer == null) {
            alertChannelPlayer = dcsContext
                    .createChannelMediaPlayer(new MediaPlayerImpl(AudioManager.STREAM_MUSIC),
                            MediaChannel.ALERT.channelName, MediaChannel.ALERT.priority);
        }
        return alertChannelPlayer;
    }

    private IChannelMediaPlayer audioChannelPlayer;

    /**
     * As with the speak channel, the argument counts only on the first call. A null there falls
     * back to a MediaPlayerImpl on AudioManager.STREAM_MUSIC, so the audio channel is never built
     * around a null player.
     */
    public IChannelMediaPlayer getAudioChannelPlayer(IMediaPlayer player) {
        if (audioChannelPlayer == null) {
            if (player == null) {
                player = new MediaPlayerImpl(AudioManager.STREAM_MUSIC);
            }
            audioChannelPlayer = dcsContext
                    .createChannelMediaPlayer(player, MediaChannel.AUDIO.channelName,
                            MediaChannel.AUDIO.priority);
        }
        return audioChannelPlayer;
    }

    /**
     * Returns the cached channel wrapper, not the player passed in, so callers drive playback
     * through the audio channel.
     */
    @Override
    public IMediaPlayer getAudioMediaPlayer(IMediaPlayer player) {
        return getAudioChannelPlayer(player);
    }

    @Override
    public IMediaPlayer getAlertMediaPlayer() {
        return getAlertChannelPlayer();
    }

    @Override
    public IMediaPlayer getVoiceOutputMediaPlayer(IMediaPlayer player) {
        return getSpeakChannelPlayer(player);
    }

    @Override
    public IMediaPlayer getDialogMediaPlayer() {
        return getDialogChannelPlayer();
    }
}
