/*
 * Holds the namespace, interface name and only directive name of the ASR extension;
 * HandleAsrResult.NAME gets the same text from the nested class's simple name.
 */
package com.baidu.duer.dcs.util.devicemodule.asr;

public class AsrApiConstants {
    public static final String NAMESPACE = "ai.dueros.device_interface.extensions.asr";
    public static final String NAME = "AsrInterface";

    public static final class Directives {
        public static final String HANDLEASRRESULT = "HandleAsrResult";

        public static final class HandleAsrResult {
            public static final String NAME = HandleAsrResult.class.getSimpleName();
        }
    }
}
