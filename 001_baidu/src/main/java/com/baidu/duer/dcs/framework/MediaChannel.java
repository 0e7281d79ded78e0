package com.baidu.duer.dcs.framework;

/**
 * 播放通道及其优先级（数值大者优先）
 */
public enum MediaChannel {
    DIALOGUE("dialogue", 4),
    SPEAK("speak", 3),
    ALERT("alert", 2),
    AUDIO("audio", 1);

    public final String channelName;
    public final int priority;

    MediaChannel(String channelName, int priority) {
        this.channelName = channelName;
        this.priority = priority;
    }
}
