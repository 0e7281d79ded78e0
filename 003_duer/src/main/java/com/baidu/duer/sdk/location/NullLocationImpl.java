/*
 * Fallback location provider that never locates: isAvailable returns false, and requests, stops
 * and listener changes do nothing. getLocationInfo returns only the coordinate type, longitude and
 * latitude saved earlier in preferences under the three keys below, or else an empty LocationInfo.
 */
package com.baidu.duer.sdk.location;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.duer.dcs.util.util.PreferenceUtil;

/**
 * 当找不到相应的服务的时候，会使用空实现保证sdk可以正常使用
 */
public class NullLocationImpl implements LocationInterface {

    /**
     * A non-empty value under this key is what makes getLocationInfo read the two coordinate keys.
     */
    public static final String LOC_SYSTYPE_KEY = "com.baidu.duer.sdk.location.NullLocationImpl.systemtype";
    public static final String LOC_LONGITUDE_KEY = "com.baidu.duer.sdk.location.NullLocationImpl.longitude";
    public static final String LOC_LATITUDE_KEY = "com.baidu.duer.sdk.location.NullLocationImpl.latitude";
    private Context mContext = null;

    public NullLocationImpl(Context context) {
        this.mContext = context;
    }

    @Override
    public LocationInfo getLocationInfo() {
        LocationInfo locInfo = new LocationInfo();
        try {
            // Any exception from the preference read or the casts is caught and printed, and
            // locInfo keeps the values it had already been given.
            String saveLocSysName = (String) PreferenceUtil.get(mContext, LOC_SYSTYPE_KEY, "");
            if (TextUtils.isEmpty(saveLocSysName) == false) {
                float saveLocLongitude = (float) PreferenceUtil.get(mContext, LOC_LONGITUDE_KEY, 0);
                float saveLocLatitude = (float) PreferenceUtil.get(mContext, LOC_LATITUDE_KEY, 0);
                locInfo.coorType = saveLocSysName;
                // The coordinates are read as floats and widened to double, so they carry only
                // float precision.
                locInfo.longitude = saveLocLongitude;
                locInfo.latitude = saveLocLatitude;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A new object is built on each call, so a caller can change it without affecting later
        // calls.
        return locInfo;
    }

    @Override
    public void destory() {

    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void requestLocation(boolean isUseCache) {
    }

    /**
     * 添加定位信息回调监听
     *
     * @param locationListener 定位信息回调监听
     */
    @Override
    public void addLocationListener(LocationListener locationListener) {
        // 可以自行添加监听
    }

    /**
     * 删除定位信息回调监听
     *
     * @param locationListener 定位信息回调监听
     */
    @Override
    public void delLocationListener(LocationListener locationListener) {
        // 可以自行删除定位监听
    }

    @Override
    public void stopLocation() {
    }
}
