package com.baidu.turbonet.net;

/**
 * Stand-in for the HTTP library's (turbonet) ProxyChangeListener: whether engines follow the
 * system's proxy settings. When off, an engine uses only the proxy set on its builder, or none.
 */
public class ProxyChangeListener {
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        ProxyChangeListener.enabled = enabled;
    }

    static boolean isEnabled() {
        return enabled;
    }
}
