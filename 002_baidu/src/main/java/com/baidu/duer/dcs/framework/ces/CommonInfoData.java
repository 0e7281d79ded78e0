/*
 * Gathers fields that stay fixed for a run and turns them into a flat JSON object with snake_case
 * keys. The caller supplies the origin, client id and coordinate-system name. The constructor
 * reads OS, device, SDK and app version values from utility classes. Values are captured once, so
 * a new instance is needed to pick up any change.
 */
package com.baidu.duer.dcs.framework.ces;

import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.DeviceUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonInfoData {
    /**
     * These public fields start as empty strings, but a null argument or a null utility result
     * overwrites that default with null.
     */
    public String mFrom = "";
    public String mClientId = "";
    public String mLocationSystem = "";
    public String mDeviceId = "";
    public String mSdkVersion = "";
    public String mAppVersion = "";
    public String mOperationSystem = "";
    public String mOperationSystemVersion = "";
    public String mDeviceBrand = "";
    public String mDeviceModel = "";

    public CommonInfoData(String from, String clientId, String locationSystem) {
        this.mFrom = from;
        this.mClientId = clientId;
        this.mLocationSystem = locationSystem;
        // operation_system is always the literal "android", and sdk_version is a constant string
        // rather than read from a build value.
        this.mOperationSystem = "android";
        this.mOperationSystemVersion = DeviceUtil.getBuildVersion();
        this.mDeviceBrand = DeviceUtil.getPhoneBrand();
        this.mDeviceModel = DeviceUtil.getPhoneModel();
        this.mSdkVersion = "1.6.2.5";
        this.mDeviceId = CommonUtil.getDeviceUniqueID();
        this.mAppVersion = DeviceUtil.getVersionName(SystemServiceManager.getAppContext());
    }

    public JSONObject toJsonObj() {

        // Android's org.json removes a key when put is given a null value, so any null field is
        // simply left out of the object.
        JSONObject jo = new JSONObject();
        try {
            jo.put("from", mFrom);
            jo.put("client_id", mClientId);
            jo.put("location_system", mLocationSystem);
            jo.put("device_id", mDeviceId);
            jo.put("sdk_version", mSdkVersion);
            jo.put("app_version", mAppVersion);
            jo.put("operation_system", mOperationSystem);
            jo.put("operation_system_version", mOperationSystemVersion);
            jo.put("device_brand", mDeviceBrand);
            jo.put("device_model", mDeviceModel);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

}
