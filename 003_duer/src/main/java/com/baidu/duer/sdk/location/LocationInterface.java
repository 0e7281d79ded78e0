package com.baidu.duer.sdk.location;

import com.baidu.duer.sdk.CommonInterface;

/**
 * 获取定位信息所需要的接口
 */
public interface LocationInterface extends CommonInterface {

    /**
     * 获取定位信息的实现类名
     */
    String CLASSIMPLNAME = "com.baidu.duer.sdk.location.LocationImpl";

    /**
     * 默认的获取定位信息的实现类名, 当获取不到主要实现类时加载
     */
    String CLASSDEFAULTNAME = "com.baidu.duer.sdk.location.NullLocationImpl";

    /**
     * 定位信息的状态回调
     */
    interface LocationListener {

        //错误码定义
        /**
         * server错误
         */
        int SERVER_ERROR = 1;

        /**
         * 请求频率太频繁
         */
        int REQUEST_FREQUENT = 2;

        /**
         * sdk没有初始化
         */
        int SDK_NOT_INIT = 3;

        /**
         * 错误原因较多，总称为此错误
         */
        int OTHER_ERROR = 4;

        /**
         * 收到定位信息
         *
         * @param locInfo 定位信息
         */
        void onReceiveLocation(LocationInfo locInfo);

        /**
         * 定位时的错误回调
         *
         * @param errCode 错误码
         */
        void onError(int errCode);
    }

    /**
     * 获取的定位信息
     */
    class LocationInfo {
        /**
         * The numeric fields default to 0 and the string fields to "". A consumer sees 0 or ""
         * when nothing has been filled in, not null.
         */
        public long time;        //定位的时间戳
        public double radius;    //半径
        public double longitude; //经度
        public double latitude;  //纬度
        public String addressStr = "";    //地址名称
        public String province = "";    //省
        public String city = "";        //市
        public String street = "";      //道路
        public String streetNo = "";    //门牌号
        public String district = "";    //区域
        public String cityCode = "";  //cityCode，可以定位的城市的cityCode
        public String coorType = "";  //coorType，定位的坐标类型
        public String country = "";    //国家
        public String countryCode = "";    //国家代码
        public String streetStr = "";    //地址名称
    }

    /**
     * 请求定位
     *
     * @param isUseCache 是否使用缓存
     */
    void requestLocation(boolean isUseCache);

    /**
     * 添加定位信息回调监听器
     *
     * @param locListenerInster 定位信息回调监听器实例
     */
    void addLocationListener(LocationListener locListenerInster);

    /**
     * 删除定位信息回调监听器，删除后不会再回调此定位监听器对应的方法
     *
     * @param locListenerInster 定位信息回调监听器实例
     */
    void delLocationListener(LocationListener locListenerInster);

    /**
     * 获取最新定位信息，可能为空
     *
     * @return 最新定位信息
     */
    LocationInfo getLocationInfo();

    /**
     * 停止定位
     */
    void stopLocation();
}
