/*
 * Configuration contract that extends CommonInterface with an app version and a default-init flag,
 * and holds two implementation class names.
 */
package com.baidu.duer.sdk.sdkconfig;

import com.baidu.duer.sdk.CommonInterface;

public interface SdkConfigInterface extends CommonInterface {

    String CLASSIMPLNAME = "com.baidu.duer.sdk.sdkconfig.SdkConfigImpl";
    String CLASSDEFAULTNAME = "com.baidu.duer.sdk.sdkconfig.NullSdkConfigImpl";

    String getAppVersion();

    boolean getIsUseDefaultCrabInit();
}
