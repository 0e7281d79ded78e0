/*
 * Holds the message sender, dialog request id handler, response dispatcher and multi-channel
 * player passed in at construction, and builds the per-channel players from them on demand. Each
 * channel getter adds its channel to the shared multi-channel player on the first call, caches the
 * result in a field and returns that same instance afterwards. Channel name and priority always
 * come from the matching MediaChannel constant, so the multi-channel player decides between
 * dialogue, speak, alert and audio by those values.
 */
package com.baidu.duer.dcs.framework;

import android.media.AudioManager;

import com.baidu.duer.dcs.androidsystemimpl.player.EmptyMediaPlayerImpl;
import com.baidu.duer.dcs.androidsystemimpl.player.MediaPlayerImpl;
import com.baidu.duer.dcs.api.IChannelMediaPlayer;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.framework.internalapi.IDcsInternalProvider;
import com.baidu.duer.dcs.util.dispatcher.DialogRequestIdHandler;
import com.baidu.duer.dcs.util.framework.DcsResponseDispatcher;

public class DcsInternalProviderImpl implements IDcsInternalProvider {


    /**
     * Cache for the dialogue channel returned by getDialogMediaPlayer, null until its first call.
     */
    private IChannelMediaPlayer voiceInputMediaPlayer;
    private IChannelMediaPlayer voiceOutputMediaPlayer;

    private IChannelMediaPlayer alertMediaPlayer;
    private IChannelMediaPlayer audioMediaPlayer;

    private DialogRequestIdHandler dialogRequestIdHandler;
    private IMessageSender messageSender;
    private DcsResponseDispatcher responseDispatcher;
    private BaseMultiChannelMediaPlayer multiChannelMediaPlayer;


    public DcsInternalProviderImpl(IMessageSender messageSender, BaseMultiChannelMediaPlayer multiChannelMediaPlayer,
            DialogRequestIdHandler dialogRequestIdHandler, DcsResponseDispatcher responseDispatcher) {
        this.messageSender = messageSender;
        this.multiChannelMediaPlayer = multiChannelMediaPlayer;
        this.dialogRequestIdHandler = dialogRequestIdHandler;
        this.responseDispatcher = responseDispatcher;
    }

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
        // Lazily created once; the dialogue channel is backed by a new EmptyMediaPlayerImpl
        // instead of a caller-supplied player.
        if (voiceInputMediaPlayer == null) {
            voiceInputMediaPlayer = multiChannelMediaPlayer.addNewChannel(
                    new EmptyMediaPlayerImpl(),
                    MediaChannel.DIALOGUE.channelName,
                    MediaChannel.DIALOGUE.priority);
        }
        return voiceInputMediaPlayer;
    }

    @Override
    public IChannelMediaPlayer getVoiceOutputMediaPlayer(IMediaPlayer iMediaPlayer) {
        // The argument is used only on the first call that finds the field null; later calls
        // return the cached channel and ignore whatever player they pass.
        if (voiceOutputMediaPlayer == null) {
            voiceOutputMediaPlayer = multiChannelMediaPlayer.addNewChannel(
                    iMediaPlayer,
                    MediaChannel.SPEAK.channelName,
                    MediaChannel.SPEAK.priority);
        }
        return voiceOutputMediaPlayer;
    }

    @Override
    public IChannelMediaPlayer getAlertMediaPlayer() {
        // The alert channel always wraps its own MediaPlayerImpl on the music stream; no caller
        // player can be supplied.
        if (alertMediaPlayer == null) {
            alertMediaPlayer = multiChannelMediaPlayer.addNewChannel(
                    new MediaPlayerImpl(AudioManager.STREAM_MUSIC),
                    MediaChannel.ALERT.channelName,
                    MediaChannel.ALERT.priority);
        }
        return alertMediaPlayer;
    }

    @Override
    public IChannelMediaPlayer getAudioMediaPlayer(IMediaPlayer iMediaPlayer) {
        if (audioMediaPlayer == null) {
            IMediaPlayer mediaPlayer;
            // A null argument falls back to a MediaPlayerImpl on the music stream; e.g. a first
            // call with null installs that default, and a later call with a real player still gets
            // the default-backed channel.
            if (iMediaPlayer == null) {
                mediaPlayer = new MediaPlayerImpl(AudioManager.STREAM_MUSIC);
            } else {
                mediaPlayer = iMediaPlayer;
            }
            audioMediaPlayer = multiChannelMediaPlayer.addNewChannel(
                    mediaPlayer,
                    MediaChannel.AUDIO.channelName,
                    MediaChannel.AUDIO.priority);
        }
        return audioMediaPlayer;
    }


}
