/*
 * Supplies the statistics layer with uploader instances, upload URLs and the JSON blocks attached
 * to events, reading source, client id, ROM data and location from the wrapped SDK. getCommonInfo
 * builds a CommonInfo snapshot, and getDynamicCommonInfo builds a LocationInfo from the current
 * location handler. Both return null while the framework or its location object is absent. A/B
 * test info is always empty, and sampling and debug are always reported off.
 */
package com.baidu.duer.dcs.framework.ces;

import android.text.TextUtils;

import com.baidu.duer.dcs.ces.event.ICESContext;
import com.baidu.duer.dcs.ces.event.ICESUploader;
import com.baidu.duer.dcs.framework.DcsSdkImpl;
import com.baidu.duer.dcs.framework.location.Location;
import com.baidu.duer.dcs.util.http.HttpConfig;

import org.json.JSONObject;

public class CesContextImpl implements ICESContext {

    private DcsSdkImpl sdk;

    public CesContextImpl(DcsSdkImpl sdk) {
        // Only the sdk argument is checked, so the later null checks on sdk can only fail through
        // the framework or location chain.
        if (null == sdk) {
            throw new IllegalArgumentException("CESContextImpl: Context Or DcsSdk MUST NOT be null.");
        }
        this.sdk = sdk;
    }

    @Override
    public ICESUploader newCESUploaderInstance() {
        // A new uploader is built per call; the domain-or-IP fallback state lives in CesUploader's
        // static fields, so it carries across these instances.
        return new CesUploader();
    }

    @Override
    public JSONObject getCommonInfo() {
        if (sdk == null || sdk.getFramework() == null || sdk.getFramework().getLocation() == null) {
            return null;
        }

        Location.LocationHandler handler = sdk.getFramework().getLocation().getLocationHandler();
        // The default is WGS84 lowercased; it is replaced only when the handler reports a
        // non-empty coordinate system name, which is also lowercased.
        String locationSystem = Location.EGeoCoordinateSystem.WGS84.toString().toLowerCase();
        if (handler != null && handler.getGeoCoordinateSystem() != null) {
            String coords = handler.getGeoCoordinateSystem().toString();
            if (!TextUtils.isEmpty(coords)) {
                locationSystem = coords.toLowerCase();
            }
        }
        CommonInfo info = new CommonInfo(sdk.getFrom(), sdk.getClientId(), locationSystem);
        // ROM fields and the serial number are set only when a builder exists; CommonInfo.toJson
        // leaves out whichever of them is empty.
        if (sdk.getBuilder() != null) {
            info.setRomInfo(sdk.getBuilder().romType,
                    sdk.getBuilder().romName,
                    sdk.getBuilder().romVersion);
            info.setDeviceSn(sdk.getBuilder().getSynchronizeStateSn());
        }
        return info.toJson();
    }

    @Override
    public JSONObject getDynamicCommonInfo() {
        if (sdk == null || sdk.getFramework() == null || sdk.getFramework().getLocation() == null) {
            return null;
        }
        Location.LocationHandler handler = sdk.getFramework().getLocation().getLocationHandler();
        // A missing handler still yields an object, with longitude 0, latitude 0 and an empty
        // city.
        LocationInfo info = new LocationInfo(handler == null ? 0 : handler.getLongitude(),
                handler == null ? 0 : handler.getLatitude(),
                handler == null ? "" : handler.getCity());
        return info.toJson();
    }

    @Override
    public String getCESUploadUrl() {
        return HttpConfig.URL_STATISTICS;
    }

    @Override
    public String getCESUploadIpUrl() {
        // CesUploader reads this URL itself whenever its fallback flag is set, instead of using
        // the URL it was handed.
        return HttpConfig.URL_IP_STATISTICS;
    }

    @Override
    public String getABTestExpInfos() {
        return "";
    }

    @Override
    public boolean isSampled(String s) {
        return false;
    }

    @Override
    public boolean isCesDebug() {
        return false;
    }
}
