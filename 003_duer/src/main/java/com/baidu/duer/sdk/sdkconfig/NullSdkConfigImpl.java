/*
 * Fallback configuration that returns SDK_VERSION as the app version and true for both
 * getIsUseDefaultCrabInit and isAvailable; its fully qualified name equals
 * SdkConfigInterface.CLASSDEFAULTNAME.
 */
package com.baidu.duer.sdk.sdkconfig;

import android.content.Context;

import com.baidu.duer.sdk.SDKVersion;

public class NullSdkConfigImpl implements SdkConfigInterface {
    private Context mContext;

    public NullSdkConfigImpl(Context context) {
        this.mContext = context;
    }

    @Override
    public boolean getIsUseDefaultCrabInit() {
        return true;
    }

    @Override
    public String getAppVersion() {
        return SDKVersion.SDK_VERSION;
    }


    @Override
    public void destory() {
        // destory only drops the held Context reference; nothing else is released.
        if (null != mContext) {
            mContext = null;
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
