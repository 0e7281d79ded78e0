package com.baidu.duer.dcs.devicemodule.custominteraction.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * 自定义Payload对象
 */

public class HandleUnknownUtterancePayload extends Payload {
}
