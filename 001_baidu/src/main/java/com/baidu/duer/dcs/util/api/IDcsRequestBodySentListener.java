package com.baidu.duer.dcs.util.api;

import com.baidu.duer.dcs.util.message.DcsRequestBody;

/**
 * 标准事件发送时回调
 */
public interface IDcsRequestBodySentListener {
    void onDcsRequestBody(DcsRequestBody dcsRequestBody);
}
