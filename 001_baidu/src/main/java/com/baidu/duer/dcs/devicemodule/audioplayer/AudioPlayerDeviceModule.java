package com.baidu.duer.dcs.devicemodule.audioplayer;

import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.IChannelMediaPlayer;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.devicemodule.audioplayer.message.PlayPayload;
import com.baidu.duer.dcs.devicemodule.audioplayer.message.PlaybackStatePayload;
import com.baidu.duer.dcs.util.message.ClientContext;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.HandleDirectiveException;
import com.baidu.duer.dcs.util.message.Header;
import com.baidu.duer.dcs.util.message.MessageIdHeader;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.HashMap;

/**
 * 音频播放：在音频通道上播放、停止 Play 指令的 url，并上报播放状态的变化
 */
public class AudioPlayerDeviceModule extends BaseDeviceModule {
    private static final String TAG = "AudioPlayerDeviceModule";

    private final IChannelMediaPlayer audioMediaPlayer;
    private volatile String token = "";
    private volatile boolean isPaused;

    public AudioPlayerDeviceModule(IChannelMediaPlayer audioMediaPlayer, IMessageSender messageSender) {
        super(ApiConstants.NAMESPACE, messageSender);
        this.audioMediaPlayer = audioMediaPlayer;
        audioMediaPlayer.addMediaPlayerListener(new IMediaPlayer.IMediaPlayerListener() {
            @Override
            public void onPlaying() {
                sendEvent(isPaused ? ApiConstants.Events.PlaybackResumed.NAME
                        : ApiConstants.Events.PlaybackStarted.NAME);
                isPaused = false;
            }

            @Override
            public void onPaused() {
                isPaused = true;
                sendEvent(ApiConstants.Events.PlaybackPaused.NAME);
            }

            @Override
            public void onStopped() {
                isPaused = false;
                sendEvent(ApiConstants.Events.PlaybackStopped.NAME);
            }

            @Override
            public void onCompletion() {
                isPaused = false;
                sendEvent(ApiConstants.Events.PlaybackFinished.NAME);
            }

            @Override
            public void onError(String error, IMediaPlayer.ErrorType errorType) {
                LogUtil.ec(TAG, "play error: " + error);
                isPaused = false;
                sendEvent(ApiConstants.Events.PlaybackFailed.NAME);
            }
        });
    }

    @Override
    public ClientContext clientContext() {
        Header header = new Header(ApiConstants.NAMESPACE, ApiConstants.Events.PlaybackState.NAME);
        return new ClientContext(header, new PlaybackStatePayload(token,
                audioMediaPlayer.getCurrentPosition(), audioMediaPlayer.getPlayState().name()));
    }

    @Override
    public void handleDirective(Directive directive) throws HandleDirectiveException {
        String name = directive.getName();
        if (ApiConstants.Directives.Play.NAME.equals(name)) {
            PlayPayload payload = (PlayPayload) directive.getPayload();
            token = payload.token;
            isPaused = false;
            audioMediaPlayer.play(new IMediaPlayer.MediaResource(payload.url));
        } else if (ApiConstants.Directives.Stop.NAME.equals(name)) {
            audioMediaPlayer.stop();
        } else {
            throw new HandleDirectiveException(HandleDirectiveException.ExceptionType.UNSUPPORTED_OPERATION,
                    "AudioPlayerDeviceModule cannot handle the directive");
        }
    }

    private void sendEvent(String name) {
        Header header = new MessageIdHeader(ApiConstants.NAMESPACE, name);
        messageSender.sendEvent(new Event(header, new PlaybackStatePayload(token,
                audioMediaPlayer.getCurrentPosition(), null)), null);
    }

    @Override
    public HashMap<String, Class<?>> supportPayload() {
        HashMap<String, Class<?>> hashMap = new HashMap<>();
        hashMap.put(getNameSpace() + ApiConstants.Directives.Play.NAME, PlayPayload.class);
        return hashMap;
    }

    @Override
    public void release() {
    }

    public void addAudioPlayListener(IMediaPlayer.IMediaPlayerListener listener) {
        audioMediaPlayer.addMediaPlayerListener(listener);
    }

    public void removeAudioPlayListener(IMediaPlayer.IMediaPlayerListener listener) {
        audioMediaPlayer.removeMediaPlayerListener(listener);
    }
}
