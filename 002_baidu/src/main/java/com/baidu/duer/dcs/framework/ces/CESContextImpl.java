/*
 * Supplies the event-collection framework with what it needs to upload: a new uploader for each
 * request, a block of device and app fields, a block of position and network fields, and the
 * upload endpoints. Both info blocks are read through the SDK instance passed to the constructor.
 * Location values fall back to defaults when the location handler is missing. Either block comes
 * back as null when the framework or its location object is absent.
 */
package com.baidu.duer.dcs.framework.ces;

import android.text.TextUtils;

import com.baidu.duer.dcs.ces.event.ICESContext;
import com.baidu.duer.dcs.ces.event.ICESUploader;
import com.baidu.duer.dcs.framework.DcsSdkImpl;
import com.baidu.duer.dcs.framework.location.Location;

import org.json.JSONObject;

public class CESContextImpl implements ICESContext {

    private DcsSdkImpl mDcsSdkImpl;
    private final static String ID_SAMPLE_AB_PROBABILITY = "probability";
    private final static String ID_SAMPLE_ABTEST_PRE = "ANDROID_CES_SAMPLE_";

    /**
     * Rejecting null here lets the getters reach the framework and location objects through
     * mDcsSdkImpl.
     */
    public CESContextImpl(DcsSdkImpl dcsSdk) {
        if (null == dcsSdk) {
            throw new IllegalArgumentException("CESContextImpl: Context Or DcsSdk MUST NOT be null.");
        }
        mDcsSdkImpl = dcsSdk;
    }

    @Override
    public ICESUploader newCESUploaderInstance() {
        // Each call builds a new SDKUploader, but its IP-mode flag and counter are static, so
        // every uploader shares that mode.
        return new SDKUploader();
    }


    @Override
    public JSONObject getCommonInfo() {
        // Returns null rather than a partial object, so callers of the interface must handle a
        // null result.
        if (mDcsSdkImpl == null || mDcsSdkImpl.getFramework() == null || mDcsSdkImpl.getFramework().getLocation() == null) {
            return null;
        }

        Location.LocationHandler locationHandler = mDcsSdkImpl.getFramework().getLocation().getLocationHandler();
        // The default is the WGS84 constant's name in lower case. A handler whose coordinate
        // system prints as a non-empty string replaces it, again lower-cased.
        String loc = Location.EGeoCoordinateSystem.WGS84.toString().toLowerCase();
        if (locationHandler != null && locationHandler.getGeoCoordinateSystem() != null) {
            String str = locationHandler.getGeoCoordinateSystem().toString();
            if (!TextUtils.isEmpty(str)) {
                loc = str.toLowerCase();
            }
        }
        CommonInfoData commonInfoData = new CommonInfoData(mDcsSdkImpl.getFrom(),
                mDcsSdkImpl.getClientId(),
                loc);
        JSONObject jo = commonInfoData.toJsonObj();
        return jo;
    }

    @Override
    public JSONObject getDynamicCommonInfo() {
        if (mDcsSdkImpl == null || mDcsSdkImpl.getFramework() == null || mDcsSdkImpl.getFramework().getLocation() == null) {
            return null;
        }

        Location.LocationHandler locationHandler = mDcsSdkImpl.getFramework().getLocation().getLocationHandler();

        // With no handler, longitude and latitude are sent as 0 and the city as an empty string.
        DynamicCommonInfoData commonInfoData = new DynamicCommonInfoData(
                locationHandler == null ? 0 : locationHandler.getLongitude(),
                locationHandler == null ? 0 : locationHandler.getLatitude(),
                locationHandler == null ? "" : locationHandler.getCity());
        JSONObject jo = commonInfoData.toJsonObj();
        return jo;
    }

    /**
     * The host this returns must match the HOST header that SDKUploader sends when it posts to the
     * address from getCESUploadIpUrl.
     */
    @Override
    public String getCESUploadUrl() {
        //如果实现下边的IP上传，本接口应返回域名
        return "https://log.example/saiya/log";
    }

    /**
     * SDKUploader.uploadData reads this only while its static sUseHttp flag is set, and ignores
     * the url it was given in that mode.
     */
    @Override
    public String getCESUploadIpUrl() {
        // 按IP直接上传的地址
        return "http://203.0.113.2/saiya/log";
    }

    @Override
    public String getABTestExpInfos() {
        return "";
    }

    @Override
    public boolean isSampled(String id) {

        //如果需要ABtest则需要在此查询接口。返回是否采样
        return false;
    }

    @Override
    public boolean isCesDebug() {
        return false;
    }

}
