package com.baidu.duer.dcs.ces.util;

public class CesPreferences extends NamedPreferences {

    public CesPreferences() {
        super("com.baidu.duer.dcs.ces");
    }

    /**
     * The holder defers construction to the first call, and CES.getContext() must return a context
     * by then.
     */
    public static CesPreferences getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final class InstanceHolder {
        private static final CesPreferences INSTANCE = new CesPreferences();
    }
}
