/*
 * Takes a one-time snapshot of device, app and SDK identity plus the caller's from, client id and
 * coordinate-system values, and serializes it as JSON under snake_case keys. The device values are
 * read once in the constructor, while toJson reads the public fields at call time, so any change
 * to them before serialization shows up in the output.
 */
package com.baidu.duer.dcs.framework.ces;

import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.DeviceUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CesBaseInfo.
 *
 */

public class CesBaseInfo {
    public String from = "";
    public String clientId = "";
    public String locationSystem = "";

    public String deviceId = "";
    public String sdkVersion = "";
    public String appVersion = "";
    public String operationSystem = "";
    public String operationSystemVersion = "";
    public String deviceBrand = "";
    public String deviceModel = "";

    public CesBaseInfo(String from, String clientId, String locationSystem) {
        this.from = from;
        this.clientId = clientId;
        this.locationSystem = locationSystem;
        this.operationSystem = "android";
        this.operationSystemVersion = DeviceUtil.getBuildVersion();
        this.deviceBrand = DeviceUtil.getPhoneBrand();
        this.deviceModel = DeviceUtil.getPhoneModel();
        // The SDK version is a fixed literal here, not read from build data.
        this.sdkVersion = "1.6.3.0";
        this.deviceId = CommonUtil.getDeviceUniqueID();
        this.appVersion = DeviceUtil.getVersionName(SystemServiceManager.getAppContext());
    }

    /**
     * JSONObject.put drops a key whose value is null, so a null from or client id leaves that key
     * out of the object instead of writing null.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("from", from);
            jsonObject.put("client_id", clientId);
            jsonObject.put("location_system", locationSystem);
            jsonObject.put("device_id", deviceId);
            jsonObject.put("sdk_version", sdkVersion);
            jsonObject.put("app_version", appVersion);
            jsonObject.put("operation_system", operationSystem);
            jsonObject.put("operation_system_version", operationSystemVersion);
            jsonObject.put("device_brand", deviceBrand);
            jsonObject.put("device_model", deviceModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
