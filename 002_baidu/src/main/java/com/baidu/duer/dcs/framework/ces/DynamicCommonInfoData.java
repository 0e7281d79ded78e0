/*
 * Captures values that can change between uploads and serialises them to JSON: longitude,
 * latitude, city and a coded network type. The network type is looked up once, when the object is
 * constructed.
 */
package com.baidu.duer.dcs.framework.ces;

import com.baidu.duer.dcs.util.util.NetWorkUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicCommonInfoData {
    public double mLo = 0;
    public double mLa = 0;
    public String mCity = "";
    public String mNetworkType = "";

    public DynamicCommonInfoData(double lo, double la, String city) {
        mLo = lo;
        mLa = la;
        mCity = city;
        String netType = "";
        // Maps the utility's type names to codes, so "WIFI" gives "1_0" and "4G" gives "4_0". Any
        // other result leaves net_type as an empty string.
        String type = NetWorkUtil.getNetworkType(SystemServiceManager.getAppContext());
        if (type.equals("WIFI")) {
            netType = "1_0";
        } else if (type.equals("2G")) {
            netType = "2_0";
        } else if (type.equals("3G")) {
            netType = "3_0";
        } else if (type.equals("4G")) {
            netType = "4_0";
        }
        mNetworkType = netType;
    }

    public JSONObject toJsonObj() {

        JSONObject jo = new JSONObject();
        try {
            jo.put("net_type", mNetworkType);
            // JSONObject.put with a double throws JSONException for NaN or infinity. The catch
            // then swallows it, and lo and city are not written.
            jo.put("la", mLa);
            jo.put("lo", mLo);
            jo.put("city", mCity);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }
}
