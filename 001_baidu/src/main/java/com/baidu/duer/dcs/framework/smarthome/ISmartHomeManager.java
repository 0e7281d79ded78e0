package com.baidu.duer.dcs.framework.smarthome;

public interface ISmartHomeManager {
    void getDeviceList(String type, OnManagerListener callback);

    void getSceneList(OnManagerListener callback);

    void deviceDelete(String deviceId, OnManagerListener callback);

    public interface OnManagerListener {
        void onSuccess(int code, String response);

        void failed(Exception e);
    }
}
