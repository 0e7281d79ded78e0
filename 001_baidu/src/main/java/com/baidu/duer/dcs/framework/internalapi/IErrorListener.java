package com.baidu.duer.dcs.framework.internalapi;

import com.baidu.duer.dcs.util.DcsErrorCode;

/**
 * 错误码监听器.
 */
public interface IErrorListener {

    /**
     * 错误码回调
     * @param code 错误码
     */
    void onErrorCode(DcsErrorCode code);
}
