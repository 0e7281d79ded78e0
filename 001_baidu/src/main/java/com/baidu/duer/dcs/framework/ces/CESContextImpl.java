/*
 * Supplies the CES library with its runtime context from a DcsSdkImpl: a new CesUploader on each
 * call, upload URLs built from the HttpConfig hosts, and two JSON blocks. One block holds fixed
 * device and SDK data, the other location and network data, and both are read through the SDK
 * framework's location handler. Both JSON getters return null while the framework or its location
 * object is absent, so callers must allow for a missing block. The sampling, debug and experiment
 * hooks return constants.
 */
package com.baidu.duer.dcs.framework.ces;

import android.text.TextUtils;

import com.baidu.duer.dcs.ces.event.ICESContext;
import com.baidu.duer.dcs.ces.event.ICESUploader;
import com.baidu.duer.dcs.framework.DcsSdkImpl;
import com.baidu.duer.dcs.framework.location.Location;
import com.baidu.duer.dcs.util.http.HttpConfig;

import org.json.JSONObject;

/**
 * CES上下文.
 *
 */
public class CESContextImpl implements ICESContext {
    private static final String ID_SAMPLE_ABTEST_PRE = "ANDROID_CES_SAMPLE_";
    private static final String ID_SAMPLE_AB_PROBABILITY = "probability";

    /**
     * Set only by the constructor, which rejects null, so later reads see the instance passed in.
     */
    private DcsSdkImpl mDcsSdkImpl;

    public CESContextImpl(DcsSdkImpl dcsSdkImpl) {
        if (null == dcsSdkImpl) {
            throw new IllegalArgumentException("CESContextImpl: Context Or DcsSdk MUST NOT be null.");
        }

        this.mDcsSdkImpl = dcsSdkImpl;
    }

    @Override
    public ICESUploader newCESUploaderInstance() {
        return new CesUploader();
    }

    @Override
    public boolean isCesDebug() {
        return false;
    }

    @Override
    public JSONObject getCommonInfo() {
        if (mDcsSdkImpl == null || mDcsSdkImpl.getFramework() == null
                || mDcsSdkImpl.getFramework().getLocation() == null) {
            return null;
        }
        Location.LocationHandler locationHandler =
                mDcsSdkImpl.getFramework().getLocation().getLocationHandler();

        // Defaults to the lowercase name of WGS84 and is replaced only when the handler exists,
        // reports a system, and that system prints as non-empty text.
        String locationSystem = Location.EGeoCoordinateSystem.WGS84.toString().toLowerCase();
        if (locationHandler != null && locationHandler.getGeoCoordinateSystem() != null) {
            String locationSystemTemp = locationHandler.getGeoCoordinateSystem().toString();
            if (!TextUtils.isEmpty(locationSystemTemp)) {
                locationSystem = locationSystemTemp.toLowerCase();
            }
        }
        CesBaseInfo cesBaseInfo =
                new CesBaseInfo(mDcsSdkImpl.getFrom(), mDcsSdkImpl.getClientId(), locationSystem);
        return cesBaseInfo.toJson();
    }

    @Override
    public JSONObject getDynamicCommonInfo() {
        if (mDcsSdkImpl == null || mDcsSdkImpl.getFramework() == null
                || mDcsSdkImpl.getFramework().getLocation() == null) {
            return null;
        }
        Location.LocationHandler locationHandler =
                mDcsSdkImpl.getFramework().getLocation().getLocationHandler();
        // Without a location handler the block is still built, with 0.0 for both coordinates and
        // an empty city.
        CesDynamicInfo ces = new CesDynamicInfo((locationHandler == null ? 0d : locationHandler.getLongitude()),
                (locationHandler == null ? 0d : locationHandler.getLatitude()),
                (locationHandler == null ? "" : locationHandler.getCity()));
        return ces.toJson();
    }

    @Override
    public String getCESUploadUrl() {
        // Both URLs share the same path and differ only in host; CesUploader switches to the IP
        // form after a host-name lookup failure.
        return HttpConfig.CES_HOST + "/saiya/log";
    }

    @Override
    public String getCESUploadIpUrl() {
        return HttpConfig.CES_IP_HOST + "/saiya/log";
    }

    @Override
    public String getABTestExpInfos() {
        return "";
    }

    @Override
    public boolean isSampled(String signature) {
        return false;
    }
}
