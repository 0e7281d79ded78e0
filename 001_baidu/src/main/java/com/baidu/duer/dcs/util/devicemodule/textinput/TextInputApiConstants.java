/*
 * Supplies the text-input interface name and namespace, plus the name of its single text-input
 * event.
 */
package com.baidu.duer.dcs.util.devicemodule.textinput;

import java.io.Serializable;

public class TextInputApiConstants implements Serializable {
    /**
     * name
     */
    public static final String NAME = "TextInputInterface";
    /**
     * namespace
     */
    public static final String NAMESPACE = "ai.dueros.device_interface.text_input";

    /**
     * 指令类型
     */
    public static final class Directives {


    }

    /**
     * 事件类型
     */
    public static final class Events {
        public static final class TextInput {
            /**
             * getSimpleName makes NAME "TextInput", so renaming this nested class changes the
             * event name used with it.
             */
            public static final String NAME = TextInput.class.getSimpleName();
        }
    }
}
