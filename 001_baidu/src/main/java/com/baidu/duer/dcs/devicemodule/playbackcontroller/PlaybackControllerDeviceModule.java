package com.baidu.duer.dcs.devicemodule.playbackcontroller;

import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.util.message.ClientContext;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.HandleDirectiveException;
import com.baidu.duer.dcs.util.message.MessageIdHeader;
import com.baidu.duer.dcs.util.message.Payload;

import java.util.HashMap;

/**
 * 播放控制：用户在端上按下播放、暂停、上一首、下一首时，向服务端发送对应的事件
 */
public class PlaybackControllerDeviceModule extends BaseDeviceModule {

    /**
     * 用户发出的播放控制命令及其事件名
     */
    public enum CommandIssued {
        PLAY(ApiConstants.Events.PlayCommandIssued.NAME),
        PAUSE(ApiConstants.Events.PauseCommandIssued.NAME),
        PREVIOUS(ApiConstants.Events.PreviousCommandIssued.NAME),
        NEXT(ApiConstants.Events.NextCommandIssued.NAME);

        private final String eventName;

        CommandIssued(String eventName) {
            this.eventName = eventName;
        }
    }

    public PlaybackControllerDeviceModule(IMessageSender messageSender) {
        super(ApiConstants.NAMESPACE, messageSender);
    }

    public void handlePlaybackAction(CommandIssued commandIssued) {
        MessageIdHeader header = new MessageIdHeader(ApiConstants.NAMESPACE, commandIssued.eventName);
        messageSender.sendEvent(new Event(header, new Payload()), null);
    }

    @Override
    public ClientContext clientContext() {
        return null;
    }

    @Override
    public void handleDirective(Directive directive) throws HandleDirectiveException {
        throw new HandleDirectiveException(HandleDirectiveException.ExceptionType.UNSUPPORTED_OPERATION,
                "PlaybackControllerDeviceModule cannot handle the directive");
    }

    @Override
    public HashMap<String, Class<?>> supportPayload() {
        return new HashMap<>();
    }

    @Override
    public void release() {
    }
}
