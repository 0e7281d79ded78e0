package com.baidu.duer.dcs.framework.streamproxy;

public class ProxyCacheException extends Exception {
    
    public ProxyCacheException(String message) {
        super(message);
    }
    
    public ProxyCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProxyCacheException(Throwable cause) {
        super(cause);
    }
}
