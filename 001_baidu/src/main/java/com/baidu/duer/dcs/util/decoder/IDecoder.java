package com.baidu.duer.dcs.util.decoder;

import com.baidu.duer.dcs.util.mediaplayer.DcsStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * 服务端 Speak 音频（mp3）解码为 PCM
 */
public interface IDecoder {
    /**
     * 在调用线程中把 inputStream 解码进 dcsStream：先设好 sampleRate、channels，再逐帧加 16 位 PCM，
     * 结束、出错或被中断时置 isFin。
     *
     * @throws IOException 音频无法解码
     */
    void decode(InputStream inputStream, DcsStream dcsStream) throws IOException;

    /**
     * 中断正在进行的解码（新请求开始时）
     */
    void interruptDecode();
}
