package com.baidu.duer.dcs.devicemodule.speakcontroller;

import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.devicemodule.speakcontroller.message.SetMutePayload;
import com.baidu.duer.dcs.devicemodule.speakcontroller.message.SetVolumePayload;
import com.baidu.duer.dcs.devicemodule.speakcontroller.message.VolumeStatePayload;
import com.baidu.duer.dcs.framework.BaseMultiChannelMediaPlayer;
import com.baidu.duer.dcs.util.message.ClientContext;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.HandleDirectiveException;
import com.baidu.duer.dcs.util.message.Header;
import com.baidu.duer.dcs.util.message.MessageIdHeader;

import java.util.HashMap;

/**
 * 扬声器控制：按 SetVolume、SetMute 指令或端上的设置调整所有通道的音量与静音，并上报变化。
 * 音量对外为 0-100，播放器内为 0-1。
 */
public class SpeakerControllerDeviceModule extends BaseDeviceModule {
    private final BaseMultiChannelMediaPlayer.ISpeakerController speakerController;

    public SpeakerControllerDeviceModule(BaseMultiChannelMediaPlayer.ISpeakerController speakerController,
                                         IMessageSender messageSender) {
        super(ApiConstants.NAMESPACE, messageSender);
        this.speakerController = speakerController;
    }

    /**
     * @return 0-100
     */
    public int getVolume() {
        return Math.round(speakerController.getVolume() * 100);
    }

    /**
     * @param volume 0-1
     */
    public void setVolume(float volume) {
        speakerController.setVolume(volume);
        sendEvent(ApiConstants.Events.VolumeChanged.NAME);
    }

    @Override
    public ClientContext clientContext() {
        Header header = new Header(ApiConstants.NAMESPACE, ApiConstants.Events.VolumeState.NAME);
        return new ClientContext(header, volumeState());
    }

    @Override
    public void handleDirective(Directive directive) throws HandleDirectiveException {
        String name = directive.getName();
        if (ApiConstants.Directives.SetVolume.NAME.equals(name)) {
            int volume = ((SetVolumePayload) directive.getPayload()).volume;
            setVolume(Math.min(100, Math.max(0, volume)) / 100f);
        } else if (ApiConstants.Directives.SetMute.NAME.equals(name)) {
            speakerController.setMute(((SetMutePayload) directive.getPayload()).mute);
            sendEvent(ApiConstants.Events.MuteChanged.NAME);
        } else {
            throw new HandleDirectiveException(HandleDirectiveException.ExceptionType.UNSUPPORTED_OPERATION,
                    "SpeakerControllerDeviceModule cannot handle the directive");
        }
    }

    private VolumeStatePayload volumeState() {
        return new VolumeStatePayload(getVolume(), speakerController.getMute());
    }

    private void sendEvent(String name) {
        Header header = new MessageIdHeader(ApiConstants.NAMESPACE, name);
        messageSender.sendEvent(new Event(header, volumeState()), null);
    }

    @Override
    public HashMap<String, Class<?>> supportPayload() {
        HashMap<String, Class<?>> hashMap = new HashMap<>();
        hashMap.put(getNameSpace() + ApiConstants.Directives.SetVolume.NAME, SetVolumePayload.class);
        hashMap.put(getNameSpace() + ApiConstants.Directives.SetMute.NAME, SetMutePayload.class);
        return hashMap;
    }

    @Override
    public void release() {
    }
}
