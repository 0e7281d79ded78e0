package com.baidu.duer.dcs.util.devicemodule.asr.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * 识别结果（HandleAsrResult 指令）：content 为识别文本，type 为 INTERMEDIATE 或 FINAL
 */
public class HandleAsrResultPayload extends Payload {
    public String content;
    public String type;

    public HandleAsrResultPayload(String content, String type) {
        this.content = content;
        this.type = type;
    }
}
