package com.baidu.duer.dcs.devicemodule.custominteraction.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * ClickLink指令: 打开url所指的链接
 */
public class ClickLinkPayload extends Payload {
    public String url;
}
