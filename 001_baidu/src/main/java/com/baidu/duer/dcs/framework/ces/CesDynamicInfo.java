/*
 * Holds per-upload location and network data and serializes it as JSON; the network type is looked
 * up from the app context at construction and mapped to a short code.
 */
package com.baidu.duer.dcs.framework.ces;

import com.baidu.duer.dcs.util.util.NetWorkUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CesDynamicInfo.
 *
 */

public class CesDynamicInfo {
    public double longitude = 0d;
    public double latitude = 0d;
    public String city = "";
    public String netType = "";

    public CesDynamicInfo(double longitude, double latitude, String city) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.city = city;
        String netTypeTemp = NetWorkUtil.getNetworkType(
                SystemServiceManager.getAppContext());
        // Only exact, case-sensitive matches are mapped: for example "4G" becomes "4_0", while any
        // other value yields an empty string.
        if (netTypeTemp.equals("WIFI")) {
            this.netType = "1_0";
        } else if (netTypeTemp.equals("2G")) {
            this.netType = "2_0";
        } else if (netTypeTemp.equals("3G")) {
            this.netType = "3_0";
        } else if (netTypeTemp.equals("4G")) {
            this.netType = "4_0";
        } else {
            this.netType = "";
        }
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("net_type", netType);
            // Put order matters: a NaN or infinite coordinate makes put throw, so with a NaN
            // latitude the object keeps only net_type.
            jsonObject.put("la", latitude);
            jsonObject.put("lo", longitude);
            jsonObject.put("city", city);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
