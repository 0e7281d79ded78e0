/*
 * Describes the client and device for each statistics batch and serializes that description with
 * toJson. The constructor fills the operating system, device, SDK version, app version and device
 * id from utility calls. CesContextImpl then adds ROM data and the serial number through the
 * setters before calling toJson.
 */
package com.baidu.duer.dcs.framework.ces;

import android.text.TextUtils;

import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.DeviceUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonInfo {
    /**
     * Fields start as empty strings, but constructor arguments may overwrite them with null.
     * org.json's put removes a key whose value is null, so that key is simply left out of the
     * output.
     */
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
    public String deviceSn = "";

    public String romType = "";
    public String romName = "";
    public String romVersion = "";

    public CommonInfo(String from, String clientId, String locationSystem){
        this.from = from;
        this.clientId = clientId;
        this.locationSystem = locationSystem;
        // The operating system is always "android", whatever the device reports.
        this.operationSystem = "android";
        this.operationSystemVersion = DeviceUtil.getBuildVersion();
        this.deviceBrand = DeviceUtil.getPhoneBrand();
        this.deviceModel = DeviceUtil.getPhoneModel();
        // The SDK version is a literal and changes only when this line is edited.
        this.sdkVersion = "1.7.5.2-5700";
        // The device id and app version are read again on every construction, and CesContextImpl
        // constructs a new object per getCommonInfo call.
        deviceId = CommonUtil.getDeviceUniqueID();// 获取设备的唯一标识deviceId
        appVersion = DeviceUtil.getVersionName(SystemServiceManager.getAppContext());// 获取App的版本号
    }

    /**
     * The setters overwrite without checks; an empty or null value just keeps that key out of the
     * JSON.
     */
    public void setRomInfo(String type, String name, String version) {
        this.romType = type;
        this.romName = name;
        this.romVersion = version;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    /**
     * Ten keys are written whenever their values are non-null. The four ROM and serial keys appear
     * only when non-empty.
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
            if (!TextUtils.isEmpty(romType)) {
                jsonObject.put("rom_type", romType);
            }
            if (!TextUtils.isEmpty(romName)) {
                jsonObject.put("rom_name", romName);
            }
            if (!TextUtils.isEmpty(romVersion)) {
                jsonObject.put("rom_version", romVersion);
            }
            if (!TextUtils.isEmpty(deviceSn)) {
                jsonObject.put("device_sn", deviceSn);
            }
        } catch (JSONException e) {
            // On JSONException the object built so far is still returned, not null.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
