package com.baidu.duer.dcs.ces.event;

/**
 * 上传结果.
 */
public interface IUploadCallback {
    /**
     * @param status 0 成功, -1 失败
     */
    void uploaded(int status);
}
