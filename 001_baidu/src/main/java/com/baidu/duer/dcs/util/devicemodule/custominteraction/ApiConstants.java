package com.baidu.duer.dcs.util.devicemodule.custominteraction;

import java.io.Serializable;

/**
 * 自定义交互(custom_user_interaction)的指令与事件名
 */
public class ApiConstants implements Serializable {

    /**
     * 指令类型
     */
    public static final class Directives {
        public static final class ClickLink {
            public static final String NAME = ClickLink.class.getSimpleName();
        }

        public static final class HandleUnknownUtterance {
            public static final String NAME = HandleUnknownUtterance.class.getSimpleName();
        }
    }

    /**
     * 事件类型
     */
    public static final class Events {
        public static final class InteractionState {
            public static final String NAME = InteractionState.class.getSimpleName();
        }

        public static final class SpeakRequested {
            public static final String NAME = SpeakRequested.class.getSimpleName();
        }
    }
}
