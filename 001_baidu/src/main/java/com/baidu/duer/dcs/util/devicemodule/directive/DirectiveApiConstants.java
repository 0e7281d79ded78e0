/*
 * Holds the name and namespace strings that identify the directive interface, plus the name of one
 * internal directive type.
 */
package com.baidu.duer.dcs.util.devicemodule.directive;

import java.io.Serializable;

public class DirectiveApiConstants implements Serializable {
    public static final String NAME = "DirectiveInterface";
    public static final String NAMESPACE = "ai.dueros.device_interface.directive";

    /**
     * 内部指令类型
     */
    public static final class Directives {
        /**
         * NAME comes from the simple class name, so it is "FinishHandleDirectives" and changes if
         * this class is renamed.
         */
        public static final class FinishHandleDirectives {
            /**
             * name
             */
            public static final String NAME = FinishHandleDirectives.class.getSimpleName();
        }
    }
}
