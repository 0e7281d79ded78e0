/*
 * Defines the voice-input interface name and namespace, together with the names of its two
 * directives and five events. Each NAME is taken from its holder class's simple name, so the
 * string always equals the class name.
 */
package com.baidu.duer.dcs.util.devicemodule.voiceinput;

import java.io.Serializable;

public class VoiceInputApiConstants implements Serializable {
    public static final String NAME ="VoiceInputInterface" ;
    public static final String NAMESPACE = "ai.dueros.device_interface.voice_input";

    public static final class Directives {
        public static final class StopListen {
            /**
             * For example, StopListen.NAME is "StopListen", so renaming a nested class also
             * renames the directive.
             */
            public static final String NAME = StopListen.class.getSimpleName();
        }

        public static final class Listen {
            public static final String NAME = Listen.class.getSimpleName();
        }
    }

    public static final class Events {
        public static final class RecognizeStateChanged {
            public static final String NAME = RecognizeStateChanged.class.getSimpleName();
        }

        public static final class ListenTimedOut {
            public static final String NAME = ListenTimedOut.class.getSimpleName();
        }

        public static final class ListenStarted {
            public static final String NAME = ListenStarted.class.getSimpleName();
        }

        public static final class ListenState {
            public static final String NAME = ListenState.class.getSimpleName();
        }
        /**
         * InputMethodMode.NAME resolves to "InputMethodMode".
         */
        public static final class InputMethodMode {
            public static final String NAME = InputMethodMode.class.getSimpleName();
        }

    }
}
