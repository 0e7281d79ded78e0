/*
 * Names the voice output interface with its namespace, its two directives "Speak" and
 * "MarkSpeechProgress", and four speech events.
 */
package com.baidu.duer.dcs.util.devicemodule.voiceoutput;

import java.io.Serializable;

public class ApiConstants implements Serializable {
    public static final String NAMESPACE = "ai.dueros.device_interface.voice_output";
    public static final String NAME = "VoiceOutputInterface";

    public static final class Directives {
        public static final String SPEAK = "Speak";
        public static final String MARKSPEECHPROGRESS = "MarkSpeechProgress";

        /**
         * NAME comes from getSimpleName, so it equals SPEAK only while the class keeps that name;
         * renaming the class changes the value.
         */
        public static final class Speak {
            public static final String NAME = Speak.class.getSimpleName();
        }

        /**
         * Same pattern: NAME matches MARKSPEECHPROGRESS through the class name.
         */
        public static final class MarkSpeechProgress {
            public static final String NAME = MarkSpeechProgress.class.getSimpleName();
        }
    }

    /**
     * Plain string names for the speech lifecycle events: started, finished, state and
     * interrupted.
     */
    public static final class Events {
        public static final String SPEECHSTARTED = "SpeechStarted";
        public static final String SPEECHFINISHED = "SpeechFinished";
        public static final String SPEECHSTATE = "SpeechState";
        public static final String SPEECHINTERRUPTED = "SpeechInterrupted";
    }
}
