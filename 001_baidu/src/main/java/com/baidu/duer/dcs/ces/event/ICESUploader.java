package com.baidu.duer.dcs.ces.event;

import org.json.JSONObject;

/**
 * 把一次上传的数据发给日志服务, 结果通过 callback 返回.
 */
public interface ICESUploader {
    void uploadData(String url, JSONObject jsonObject, IUploadCallback callback);
}
