/*
 * Holds the fields shared by every analytics record; Jackson serializes them under snake_case
 * names where @JsonProperty gives one. The constructor reads OS version, brand, model, app
 * version, device id and network type when the record is created, so each record reflects the
 * device state at that moment. DCSStatistics fills in identity and location just before sending.
 */
package com.baidu.duer.dcs.statistics.bean;

import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.DeviceUtil;
import com.baidu.duer.dcs.util.util.NetWorkUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class BaseStatisticsObject implements Serializable {
    public static final String TAG = "DCSStatistics";
    public String channel = "";
    public String from = "";
    @JsonProperty("client_id")
    public String clientId = "";
    public String appid = "";
    @JsonProperty("operation_system")
    public String operationSystem = "";
    @JsonProperty("operation_system_version")
    public String operationSystemVersion = "";
    @JsonProperty("device_brand")
    public String deviceBrand = "";
    @JsonProperty("device_model")
    public String deviceModel = "";
    @JsonProperty("channel_ctag")
    public String channelCtag = "";
    @JsonProperty("channel_from")
    public String channelFrom = "";
    @JsonProperty("location_system")
    public String locationSystem = "";
    public double lo = 0;
    public double la = 0;
    public String city = "";
    public String version = "";
    /**
     * Set by each report method to a fixed record code; it stays 0 when a reportAny caller leaves
     * it unset.
     */
    public int type;
    public String cuid = "";
    public String stdcuid = "";
    @JsonProperty("net_type")
    public String networkType = "";

    public BaseStatisticsObject() {
        operationSystem = "android";
        operationSystemVersion = DeviceUtil.getBuildVersion();
        deviceBrand = DeviceUtil.getPhoneBrand();
        deviceModel = DeviceUtil.getPhoneModel();
        version = DeviceUtil.getVersionName(SystemServiceManager.getAppContext());
        cuid = CommonUtil.getDeviceUniqueID();
        stdcuid = cuid;

        // This local shadows the field and is copied into it only at the end.
        String networkType = "";
        // Network names map to codes: WIFI to 1_0, 2G to 2_0, 3G to 3_0, 4G to 4_0. Any other name
        // leaves the code "". The name must be non-null, or equals throws.
        String type = NetWorkUtil.getNetworkType(SystemServiceManager.getAppContext());
        LogUtil.dcf(TAG, "NetworkType:" + type);
        if (type.equals("WIFI")) {
            networkType = "1_0";
        } else if (type.equals("2G")) {
            networkType = "2_0";
        } else if (type.equals("3G")) {
            networkType = "3_0";
        } else if (type.equals("4G")) {
            networkType = "4_0";
        }

        this.networkType = networkType;
    }
}
