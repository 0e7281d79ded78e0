/*
 * Carries the changing part of the statistics info, namely coordinates, city and network type, and
 * serializes it with short keys.
 */
package com.baidu.duer.dcs.framework.ces;

import com.baidu.duer.dcs.util.util.NetWorkUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationInfo {
    public double longitude = 0;
    public double latitude = 0;
    public String city = "";
    public String networkType = "";

    public LocationInfo(double longitude, double latitude, String city){
        this.longitude = longitude;
        this.latitude = latitude;
        this.city = city;
        // The network type is sampled once, at construction, so each object reflects the network
        // at the moment it is built.
        String apnType = NetWorkUtil.getNetworkType(SystemServiceManager.getAppContext());
        // "WIFI", "2G", "3G" and "4G" map to "1_0" through "4_0"; any other value, for example
        // "5G", leaves the type empty.
        String netType = "";
        if(apnType.equals("WIFI")){
            netType = "1_0";
        } else if(apnType.equals("2G")){
            netType = "2_0";
        } else if (apnType.equals(("3G"))){
            netType = "3_0";
        } else if(apnType.equals("4G")){
            netType = "4_0";
        }
        this.networkType = netType;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("net_type", networkType);
            // Latitude goes under "la" and longitude under "lo", although the constructor takes
            // longitude first.
            jsonObject.put("la", latitude);
            jsonObject.put("lo", longitude);
            jsonObject.put("city", city);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
