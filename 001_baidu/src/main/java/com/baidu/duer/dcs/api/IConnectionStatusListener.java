package com.baidu.duer.dcs.api;

/**
 * 与服务端的连接状态
 */
public interface IConnectionStatusListener {
    void onConnectStatus(ConnectionStatus connectionStatus);

    enum ConnectionStatus {
        DISCONNECTED,
        CONNECTED
    }
}
