package com.baidu.duer.dcs.ces.event;

import org.json.JSONObject;

/**
 * CES 运行所需的上下文: 上传器, 上传地址, 每次上传都带的公共信息和每条数据的动态信息(位置, 网络).
 */
public interface ICESContext {
    ICESUploader newCESUploaderInstance();

    boolean isCesDebug();

    JSONObject getCommonInfo();

    JSONObject getDynamicCommonInfo();

    String getCESUploadUrl();

    /**
     * 域名无法解析时使用的IP地址
     */
    String getCESUploadIpUrl();

    String getABTestExpInfos();

    boolean isSampled(String signature);
}
