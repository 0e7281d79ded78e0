package com.baidu.duer.dcs.util.mediaplayer;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * 16 位 PCM 音频流：生产者设好 sampleRate、channels 后向 dataQueue 加数据，写完后置 isFin；
 * 播放器边收边播，isFin 且队列为空时播完。
 */
public class DcsStream {
    public boolean isFirstAudioStream;
    public int sampleRate;
    public int channels;
    /**
     * 字对齐进度由合成系统提供（本地 TTS 的 MarkSpeechProgress）
     */
    public boolean enableCharWithTTSSys;
    public volatile boolean isFin;
    public final LinkedBlockingDeque<byte[]> dataQueue = new LinkedBlockingDeque<>();
}
