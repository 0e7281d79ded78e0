package com.baidu.duer.dcs;

import com.baidu.duer.dcs.framework.LinkFactory;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.baidu.duer.dcs";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.6.2.5";
  // 链路类型
  public static final LinkFactory.LinkType LINK_TYPE = LinkFactory.LinkType.ACL;
}
